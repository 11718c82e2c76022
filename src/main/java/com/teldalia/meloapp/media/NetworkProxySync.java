package com.teldalia.meloapp.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.util.Log;

/**
 * Keeps the process's http and https proxy properties in step with the proxy of the active
 * network, so HttpURLConnection (the app's API calls and ExoPlayer's HTTP source) follows it.
 */
public final class NetworkProxySync {

  private static final String[] SCHEMES = {"http", "https"};
  private static boolean started;

  private NetworkProxySync() {}

  /** Syncs once and then again whenever the default network changes; once per process. */
  public static synchronized void start(Context context) {
    if (started) return;
    started = true;
    Context app = context.getApplicationContext();
    sync(app, "start");
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return;
    try {
      cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          sync(app, "available");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
          sync(app, "capabilities");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
          sync(app, "link");
        }

        @Override
        public void onLost(Network network) {
          sync(app, "lost");
        }
      });
    } catch (RuntimeException e) {
      Log.w("TeldaliaProxy", "network callback failed", e);
    }
  }

  /** Applies the active network's HTTP proxy, else the system default; clears it when there is none. */
  public static synchronized void sync(Context context, String reason) {
    ProxyInfo proxy = null;
    ConnectivityManager cm =
        (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      Network network = cm.getActiveNetwork();
      LinkProperties link = network != null ? cm.getLinkProperties(network) : null;
      proxy = link != null ? link.getHttpProxy() : null;
      if (!usable(proxy)) proxy = cm.getDefaultProxy();
    }
    String before = describe();
    for (String scheme : SCHEMES) {
      if (usable(proxy)) {
        System.setProperty(scheme + ".proxyHost", proxy.getHost());
        System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getPort()));
      } else {
        System.clearProperty(scheme + ".proxyHost");
        System.clearProperty(scheme + ".proxyPort");
      }
    }
    String now = describe();
    if (!now.equals(before)) Log.i("TeldaliaProxy", reason + ": proxy " + now);
  }

  /** The proxy in force: "host:port", or "none". */
  public static String describe() {
    String host = System.getProperty("http.proxyHost");
    return host == null || host.isEmpty() ? "none" : host + ":" + System.getProperty("http.proxyPort");
  }

  private static boolean usable(ProxyInfo proxy) {
    return proxy != null && proxy.getHost() != null && !proxy.getHost().isEmpty() && proxy.getPort() > 0;
  }
}
