/*
 * Exposes microphone permission checks and requests to the Capacitor web layer, plus a shortcut to
 * the app's settings page. Status holds one "microphone" key, either "granted" or "denied", taken
 * from RECORD_AUDIO. A request returns current status at once when the alias is already granted.
 * Otherwise the prompt result goes to micPermCallback, which resolves with rechecked status.
 */
package com.teldalia.meloapp.media;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "DeviceMic",
    permissions = {
        @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)
    })
public class DeviceMicPlugin extends Plugin {

  @Override
  @PluginMethod
  public void checkPermissions(PluginCall call) {
    call.resolve(permissionStatus());
  }

  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      call.resolve(permissionStatus());
      return;
    }
    // The string must match the name of the annotated callback method below, since Capacitor
    // dispatches to it by name.
    requestPermissionForAlias("microphone", call, "micPermCallback");
  }

  @PermissionCallback
  private void micPermCallback(PluginCall call) {
    call.resolve(permissionStatus());
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + getContext().getPackageName()));
      // NEW_TASK lets the settings screen start from a context that may not be an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("openAppSettings failed: " + e.getMessage(), e);
    }
  }

  private JSObject permissionStatus() {
    boolean granted =
        ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    JSObject out = new JSObject();
    out.put("microphone", granted ? "granted" : "denied");
    return out;
  }
}
