package com.teldalia.meloapp.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Tells the web layer whether the active network runs through a VPN. */
@CapacitorPlugin(name = "VpnStatus")
public class VpnStatusPlugin extends Plugin {

  @PluginMethod
  public void getStatus(PluginCall call) {
    ConnectivityManager cm =
        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = cm != null ? cm.getActiveNetwork() : null;
    NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
    JSObject out = new JSObject();
    out.put("active", caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    call.resolve(out);
  }
}
