package com.teldalia.meloapp.update;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.teldalia.meloapp.BuildConfig;

/** The installed version, for the web layer's update check. */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

  @PluginMethod
  public void getCurrentVersion(PluginCall call) {
    JSObject out = new JSObject();
    out.put("versionName", BuildConfig.VERSION_NAME);
    out.put("versionCode", BuildConfig.VERSION_CODE);
    out.put("store", BuildConfig.STORE);
    call.resolve(out);
  }
}
