package com.teldalia.meloapp.migration;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/** Hands what the app's earlier Flutter build stored over to the web layer, once. */
@CapacitorPlugin(name = "FlutterLegacyMigration")
public class FlutterLegacyMigrationPlugin extends Plugin {

  private static final String PREFS = "FlutterSharedPreferences";
  private static final String PREFIX = "flutter.";

  @PluginMethod
  public void migrate(PluginCall call) {
    SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSObject data = new JSObject();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      String key = entry.getKey();
      data.put(key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key, entry.getValue());
    }
    // Cleared once read, so the data is handed over only once.
    prefs.edit().clear().commit();
    JSObject out = new JSObject();
    out.put("data", data);
    call.resolve(out);
  }
}
