package com.teldalia.meloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.teldalia.meloapp.media.NativeExoPlayer;
import com.teldalia.meloapp.media.PlaybackTest;
import com.teldalia.meloapp.media.TeldaliaWebChromeClient;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    assertEquals(Lifecycle.State.RESUMED, web.activity.getLifecycle().getCurrentState());
    int registered = 0;
    for (String name : PLUGINS) if (web.bridge.getPlugin(name) != null) registered++;
    assertEquals(PLUGINS.length, registered);
    assertTrue(shadowOf(web.bridge.getWebView()).getWebChromeClient() instanceof TeldaliaWebChromeClient);
    JSONObject store = web.ok("BazaarBilling", "getStore");
    assertEquals("direct", store.getString("store"));
    System.out.println("bridge up: " + registered + " plugins registered: " + String.join(", ", PLUGINS));
    System.out.println("BazaarBilling.getStore -> " + store);
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void pushesInsetsToThePageInCssPixelsOnlyWhenTheyChange() {
    WebLayer web = WebLayer.start();
    View decor = web.activity.getWindow().getDecorView();
    int before = WebLayer.scripts().size();
    dispatch(decor, 144, false, 0);
    List<String> pushed = since(before);
    // The start pushed the closed keyboard already; only the navigation inset changed.
    assertEquals(1, pushed.size());
    assertTrue(pushed.get(0).contains("setProperty('--android-nav-inset','48px')"));

    before = WebLayer.scripts().size();
    dispatch(decor, 144, false, 0);
    assertEquals("unchanged insets push nothing", 0, since(before).size());

    dispatch(decor, 200, true, 900);
    pushed = since(before);
    assertEquals(2, pushed.size());
    assertTrue(pushed.get(0).contains("'--android-nav-inset','56px'"));
    assertTrue(pushed.get(1).contains("{open:true,height:300,nav:56}"));
  }

  @Test
  @Config(qualifiers = "television")
  public void flagsAndroidTvOnATelevision() {
    WebLayer.start();
    assertTrue(WebLayer.scripts().stream().anyMatch(s -> s.contains("setAttribute('data-android-tv','1')")));
  }

  @Test
  public void removesTheTvFlagElsewhere() {
    WebLayer.start();
    List<String> scripts = WebLayer.scripts();
    assertTrue(scripts.stream().anyMatch(s -> s.contains("removeAttribute('data-android-tv')")));
    assertFalse(scripts.stream().anyMatch(s -> s.contains("'data-android-tv','1'")));
  }

  @Test
  public void resumingReassertsPlaybackThatAnAudioFocusLossStopped() throws Exception {
    WebLayer web = WebLayer.start();
    String events = web.listen("MediaPlayback", "playerEvent");
    JSONArray items = PlaybackTest.tracks("a");
    web.ok("MediaPlayback", "setQueue", "items", items);
    web.awaitEvent(events, 0, "type", "playing");
    // Well after the host became visible, another app takes the audio focus.
    WebLayer.pass(3500);
    // The player holds the focus through the context the engine was made with.
    Context engine = (Context) PlaybackTest.field(NativeExoPlayer.get(web.activity), "appContext");
    AudioManager audio = (AudioManager) engine.getSystemService(Context.AUDIO_SERVICE);
    shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
        .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    WebLayer.idle();
    assertFalse(web.ok("MediaPlayback", "getAudioState").getBoolean("playing"));
    int mark = web.events(events).size();
    web.controller.pause().resume();
    assertTrue("playing again once the app is back", web.ok("MediaPlayback", "getAudioState").getBoolean("playing"));
    // Past the moment when a focus loss that nothing undid would become a pause.
    WebLayer.pass(3500);
    assertTrue(web.events(events).subList(mark, web.events(events).size()).stream()
        .noneMatch(e -> "paused".equals(e.optString("type"))));
  }

  private static void dispatch(View decor, int navBottom, boolean imeOpen, int imeBottom) {
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, navBottom))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottom))
        .setVisible(WindowInsetsCompat.Type.ime(), imeOpen)
        .build();
    ViewCompat.dispatchApplyWindowInsets(decor, insets);
    WebLayer.idle();
  }

  private static List<String> since(int index) {
    return WebLayer.scripts().subList(index, WebLayer.scripts().size()).stream()
        .filter(s -> s.contains("android-nav-inset") || s.contains("melobot-ime"))
        .collect(Collectors.toList());
  }
}
