package com.teldalia.meloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  static final String[] PLUGINS = {
    "FlutterLegacyMigration", "DeviceMedia", "DeviceLocation", "DeviceMic", "DeviceShare",
    "MediaPlayback", "VpnStatus", "AppMetrica", "BazaarBilling", "AppUpdate", "SmsAutofill"
  };

  /** The README's start: the app launched from its manifest, its bridge, and one plugin call. */
  @Test
  public void startsWithTheBridgeAndItsPlugins() throws Exception {
    WebLayer web = WebLayer.start();
    int registered = 0;
    for (String name : PLUGINS) if (web.bridge.getPlugin(name) != null) registered++;
    assertEquals(PLUGINS.length, registered);
    JSONObject store = web.ok("BazaarBilling", "getStore");
    assertEquals("direct", store.getString("store"));
    System.out.println("bridge up: " + registered + " plugins registered: " + String.join(", ", PLUGINS));
    System.out.println("BazaarBilling.getStore -> " + store);
  }
}
