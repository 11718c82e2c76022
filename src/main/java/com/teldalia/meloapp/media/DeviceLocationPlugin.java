/*
 * Exposes location permission, location-service status and settings screens to the Capacitor web
 * layer. Status reports "granted" when either fine or coarse location is held, together with
 * whether GPS or network location is on. A permission request returns at once if the "location"
 * alias is already granted. Otherwise Capacitor shows the prompt and passes the call to
 * locationPermCallback, found by name, which resolves with fresh status.
 */
package com.teldalia.meloapp.media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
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

/**
 * Location runtime permission, location-services status and settings shortcuts on Android.
 */
@CapacitorPlugin(
    name = "DeviceLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            })
    })
public class DeviceLocationPlugin extends Plugin {

  @Override
  @PluginMethod
  public void checkPermissions(PluginCall call) {
    call.resolve(permissionStatus());
  }

  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    // Skips the system prompt when the alias is already granted and resolves with the same status
    // shape.
    if (getPermissionState("location") == PermissionState.GRANTED) {
      call.resolve(permissionStatus());
      return;
    }
    // The callback is looked up by this string, so it must match the method name
    // locationPermCallback exactly.
    requestPermissionForAlias("location", call, "locationPermCallback");
  }

  @PermissionCallback
  private void locationPermCallback(PluginCall call) {
    call.resolve(permissionStatus());
  }

  @PluginMethod
  public void isLocationServiceEnabled(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("enabled", locationServicesOn());
    call.resolve(ret);
  }

  @PluginMethod
  public void openLocationSettings(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // NEW_TASK is required because the plugin's context may not be an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      // If the location settings screen cannot be opened, the same call is handed on, so it still
      // ends in exactly one resolve or reject.
      openAppSettings(call);
    }
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + getContext().getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("openAppSettings failed: " + e.getMessage(), e);
    }
  }

  private JSObject permissionStatus() {
    // Fine or coarse alone is enough to count as granted.
    boolean granted =
        ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                    getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    JSObject out = new JSObject();
    out.put("location", granted ? "granted" : "denied");
    out.put("servicesEnabled", locationServicesOn());
    return out;
  }

  // True if either the GPS or the network provider is enabled. A missing service or any exception
  // reads as false.
  private boolean locationServicesOn() {
    try {
      LocationManager lm =
          (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) return false;
      return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
          || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception e) {
      return false;
    }
  }
}
