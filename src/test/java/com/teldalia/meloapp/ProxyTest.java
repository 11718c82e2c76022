package com.teldalia.meloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.ProxyInfo;

import com.teldalia.meloapp.media.NetworkProxySync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

  @Test
  public void appliesTheActiveNetworksProxyOnStartAndClearsItOnResumeWhenItGoes() {
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = cm.getActiveNetwork();
    LinkProperties link = new LinkProperties();
    link.setHttpProxy(ProxyInfo.buildDirectProxy("10.0.0.8", 3128));
    shadowOf(cm).setLinkProperties(network, link);

    WebLayer web = WebLayer.start();
    assertEquals("10.0.0.8", System.getProperty("http.proxyHost"));
    assertEquals("3128", System.getProperty("https.proxyPort"));
    assertEquals("10.0.0.8:3128", NetworkProxySync.describe());

    shadowOf(cm).setLinkProperties(network, new LinkProperties());
    web.controller.pause().resume();
    assertNull(System.getProperty("http.proxyHost"));
    assertNull(System.getProperty("https.proxyHost"));
    assertEquals("none", NetworkProxySync.describe());
  }

  @Test
  public void fallsBackToTheSystemDefaultProxy() {
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.lan", 8080));
    NetworkProxySync.sync(RuntimeEnvironment.getApplication(), "test");
    assertEquals("proxy.lan:8080", NetworkProxySync.describe());
  }
}
