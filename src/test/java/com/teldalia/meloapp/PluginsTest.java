package com.teldalia.meloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.teldalia.meloapp.analytics.AppMetricaPlugin;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The plugins beside playback, each called through the bridge of the started app. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void vpnStatusFollowsTheActiveNetworksTransport() throws Exception {
    WebLayer web = WebLayer.start();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    assertFalse(web.ok("VpnStatus", "getStatus").getBoolean("active"));
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    assertTrue(web.ok("VpnStatus", "getStatus").getBoolean("active"));
  }

  @Test
  public void flutterLegacyDataIsHandedOverOnce() throws Exception {
    app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        .putString("flutter.token", "abc").putLong("flutter.userId", 42L).putBoolean("flutter.dark", true)
        .commit();
    WebLayer web = WebLayer.start();
    JSONObject data = web.ok("FlutterLegacyMigration", "migrate").getJSONObject("data");
    assertEquals("abc", data.getString("token"));
    assertEquals(42L, data.getLong("userId"));
    assertTrue(data.getBoolean("dark"));
    assertEquals(0, web.ok("FlutterLegacyMigration", "migrate").getJSONObject("data").length());
  }

  @Test
  public void appUpdateGivesTheBuildsVersion() throws Exception {
    JSONObject version = WebLayer.start().ok("AppUpdate", "getCurrentVersion");
    assertEquals("3.0.16", version.getString("versionName"));
    assertEquals(26115224, version.getInt("versionCode"));
    assertEquals("direct", version.getString("store"));
  }

  @Test
  public void bazaarBillingAnswersUnpaid() throws Exception {
    WebLayer web = WebLayer.start();
    assertEquals("direct", web.ok("BazaarBilling", "getStore").getString("store"));
    assertEquals(0, web.ok("BazaarBilling", "queryPurchases").getJSONArray("purchases").length());
    assertTrue(web.error("BazaarBilling", "purchase", "sku", "plus").getString("message").contains("not in this build"));
    assertTrue(web.error("BazaarBilling", "consume", "token", "t").getString("message").contains("not in this build"));
  }

  /** The real SDK refuses the placeholder key, so activation stays off and reports are rejected. */
  @Test
  public void appMetricaCallsReachTheRealSdk() throws Exception {
    WebLayer web = WebLayer.start();
    web.ok("AppMetrica", "setUserProfileID", "id", "user-1");
    web.ok("AppMetrica", "setUserProfileID");
    assertEquals("name required", web.error("AppMetrica", "reportEvent").getString("message"));
    JSONObject attributes = new JSONObject().put("n", 3).put("live", true).put("tab", "home")
        .put("extra", new JSONObject().put("a", 1)).put("gone", JSONObject.NULL);
    assertTrue(web.error("AppMetrica", "reportEvent", "name", "play", "attributes", attributes)
        .getString("message").contains("isn't initialized"));
    assertTrue(web.error("AppMetrica", "reportError", "message", "boom")
        .getString("message").contains("isn't initialized"));
    // The attributes as the SDK would get them.
    Method jsToMap = AppMetricaPlugin.class.getDeclaredMethod("jsToMap", JSObject.class);
    jsToMap.setAccessible(true);
    assertEquals(Map.of("n", 3, "live", true, "tab", "home", "extra", "{\"a\":1}"),
        jsToMap.invoke(null, JSObject.fromJSONObject(attributes)));
  }

  @Test
  public void smsAutofillSignatureListeningAndDelivery() throws Exception {
    Signature cert = new Signature("308201a2a003020102020410");
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(new Signature[] {cert});
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
    WebLayer web = WebLayer.start();
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest((app.getPackageName() + " " + cert.toCharsString()).getBytes(StandardCharsets.UTF_8));
    String expected = Base64.encodeToString(Arrays.copyOf(hash, 9), Base64.NO_WRAP | Base64.NO_PADDING).substring(0, 11);
    assertEquals(expected, web.ok("SmsAutofill", "getAppSignature").getString("signature"));

    String sms = web.listen("SmsAutofill", "smsReceived");
    String pending = web.send("SmsAutofill", "startListening");
    long end = System.currentTimeMillis() + 10_000;
    while (smsReceivers().isEmpty()) {
      assertTrue("receiver registered", System.currentTimeMillis() < end);
      Thread.sleep(1);
    }
    // What Play services sends once the SMS arrives, while the receiver is registered.
    shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
    app.sendBroadcast(smsRetrieved("<#> Your code is 4821 FA+9qCX9VSu"));
    // Play services is not here, so the retriever itself does not start.
    assertFalse(web.result(pending).getJSONObject("data").getBoolean("started"));
    WebLayer.await("smsReceived", () -> !web.events(sms).isEmpty());
    assertEquals("<#> Your code is 4821 FA+9qCX9VSu", web.events(sms).get(0).getString("message"));
    assertEquals(0, smsReceivers().size());
    web.ok("SmsAutofill", "stopListening");
  }

  private List<?> smsReceivers() {
    return shadowOf(app).getReceiversForIntent(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION));
  }

  static Intent smsRetrieved(String message) {
    return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
  }
}
