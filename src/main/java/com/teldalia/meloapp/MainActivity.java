/*
 * Hosts the Capacitor bridge: plugins are registered before super.onCreate, the window is made
 * edge-to-edge with no keyboard resizing, and keyboard and navigation-bar insets are then
 * forwarded to the WebView as CSS values and DOM events. ensureInsetsBridge is called from
 * onCreate, onStart and onResume but installs its listeners only once, reposting itself on the
 * decor view until the bridge has a WebView. dispatchWindowInsets is fed by both the apply-insets
 * listener and the inset animation callback. It caches the last values it pushed, so unchanged
 * insets run no JavaScript.
 */
package com.teldalia.meloapp;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.teldalia.meloapp.analytics.AppMetricaPlugin;
import com.teldalia.meloapp.auth.SmsAutofillPlugin;
import com.teldalia.meloapp.billing.BazaarBillingPlugin;
import com.teldalia.meloapp.media.DeviceLocationPlugin;
import com.teldalia.meloapp.media.DeviceMediaPlugin;
import com.teldalia.meloapp.media.DeviceMicPlugin;
import com.teldalia.meloapp.media.DeviceSharePlugin;
import com.teldalia.meloapp.media.MediaPlaybackPlugin;
import com.teldalia.meloapp.media.TeldaliaWebChromeClient;
import com.teldalia.meloapp.media.NativeExoPlayer;
import com.teldalia.meloapp.media.NetworkProxySync;
import com.teldalia.meloapp.media.VpnStatusPlugin;
import com.teldalia.meloapp.migration.FlutterLegacyMigrationPlugin;
import com.teldalia.meloapp.update.AppUpdatePlugin;

import java.util.List;

public class MainActivity extends BridgeActivity {

    private static final int SPLASH_BG = Color.BLACK;
    /**
     * Upper clamp for the navigation inset sent to the page; dp values are treated as CSS px.
     */
    private static final int MAX_NAV_INSET_DP = 56;
    private boolean lastImeOpen = false;
    /**
     * Starts at -1, which no computed height can equal, so the first dispatch always emits a
     * melobot-ime event.
     */
    private int lastImeHeightCssPx = -1;
    /**
     * Starts at -1 so the first dispatch always sets --android-nav-inset.
     */
    private int lastNavInsetCssPx = -1;
    /**
     * Set only after a WebView was found, so the one-time install can be retried by later
     * lifecycle calls.
     */
    private boolean insetsBridgeInstalled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Splash API must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        // Runs before the plugin registrations and before super.onCreate.
        AppMetricaPlugin.activateIfNeeded(getApplication());
        NetworkProxySync.start(getApplication());
        registerPlugin(FlutterLegacyMigrationPlugin.class);
        registerPlugin(DeviceMediaPlugin.class);
        registerPlugin(DeviceLocationPlugin.class);
        registerPlugin(DeviceMicPlugin.class);
        registerPlugin(DeviceSharePlugin.class);
        registerPlugin(MediaPlaybackPlugin.class);
        registerPlugin(VpnStatusPlugin.class);
        registerPlugin(AppMetricaPlugin.class);
        registerPlugin(BazaarBillingPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(SmsAutofillPlugin.class);
        // The plugin registrations above must precede this call, which builds the bridge that
        // loads them.
        super.onCreate(savedInstanceState);
        // Edge-to-edge; the window does not resize for the IME, the web layer handles the insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The WebView keeps its size when the keyboard opens; the page reacts to melobot-ime
        // events instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().setStatusBarColor(SPLASH_BG);
        getWindow().setNavigationBarColor(SPLASH_BG);
        prepareWebViewChrome();
        ensureInsetsBridge();
    }

    @Override
    public void onStart() {
        super.onStart();
        ensureInsetsBridge();
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureInsetsBridge();
        // Re-runs the insets listener on resume; the cached values drop the event if nothing
        // changed.
        ViewCompat.requestApplyInsets(getWindow().getDecorView());
        NetworkProxySync.sync(this, "resume");
        NativeExoPlayer.get(this).onHostVisible();
    }

    /** Sets the WebView background and installs the app's WebChromeClient. */
    private void prepareWebViewChrome() {
        WebView wv = bridgeWebView();
        if (wv == null) return;
        wv.setBackgroundColor(SPLASH_BG);
        wv.setWebChromeClient(new TeldaliaWebChromeClient(getBridge()));
    }

    private WebView bridgeWebView() {
        return getBridge() != null ? getBridge().getWebView() : null;
    }

    private void ensureInsetsBridge() {
        if (insetsBridgeInstalled) return;
        WebView wv = bridgeWebView();
        if (wv == null) {
            // The bridge may not have its WebView yet, so the check is retried on a later
            // UI-thread pass until it does.
            getWindow().getDecorView().post(this::ensureInsetsBridge);
            return;
        }
        prepareWebViewChrome();
        installInsetsBridge(wv);
        pushAndroidTvFlag(wv);
        insetsBridgeInstalled = true;
    }

    /** IME + navigation bar listeners; values are passed to the WebView in CSS px. */
    private void installInsetsBridge(WebView wv) {
        View decorView = getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(
            decorView,
            (v, insets) -> {
                // Insets are returned unconsumed so child views still receive them.
                dispatchWindowInsets(wv, insets);
                return insets;
            }
        );
        ViewCompat.setWindowInsetsAnimationCallback(
            decorView,
            new WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
            ) {
                @Override
                public WindowInsetsCompat onProgress(
                    WindowInsetsCompat insets,
                    List<WindowInsetsAnimationCompat> runningAnimations
                ) {
                    // Called on each frame of a keyboard animation, so the page sees intermediate
                    // heights rather than only the final one.
                    dispatchWindowInsets(wv, insets);
                    return insets;
                }
            }
        );
        ViewCompat.requestApplyInsets(decorView);
    }

    private void dispatchWindowInsets(WebView wv, WindowInsetsCompat insets) {
        boolean imeOpen = insets.isVisible(WindowInsetsCompat.Type.ime());
        int navBottomPx = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Falls back to 1 so a missing or zero density cannot divide by zero.
        float density = (dm != null && dm.density > 0f) ? dm.density : 1f;
        // Example: a 126 px bar at density 2.625 gives 48; 168 px gives 64, which is clamped to
        // 56.
        int navInsetCssPx = Math.max(
            0,
            Math.min(MAX_NAV_INSET_DP, Math.round(navBottomPx / density))
        );
        if (navInsetCssPx != lastNavInsetCssPx) {
            lastNavInsetCssPx = navInsetCssPx;
            String navJs =
                "document.documentElement.style.setProperty('--android-nav-inset','" +
                navInsetCssPx +
                "px');" +
                "document.documentElement.setAttribute('data-android','');";
            // Script execution is posted to the WebView's own queue rather than run inside the
            // insets callback.
            wv.post(() -> wv.evaluateJavascript(navJs, null));
        }
        int imeBottomPx = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        // Example: an 840 px keyboard at density 2.625 gives 320; a closed keyboard always reports
        // 0 whatever its bottom inset.
        int imePx = imeOpen ? Math.max(0, Math.round(imeBottomPx / density)) : 0;
        // Skips the event when both open state and height match the last one sent; a nav-only
        // change therefore emits no IME event.
        if (imeOpen == lastImeOpen && imePx == lastImeHeightCssPx) return;
        lastImeOpen = imeOpen;
        lastImeHeightCssPx = imePx;
        String imeJs =
            "window.dispatchEvent(new CustomEvent('melobot-ime',{detail:{open:" +
            imeOpen +
            ",height:" +
            imePx +
            ",nav:" +
            Math.max(0, lastNavInsetCssPx) +
            "}}));";
        wv.post(() -> wv.evaluateJavascript(imeJs, null));
    }

    private boolean isAndroidTelevision() {
        // Masks uiMode down to its device-type bits before comparing with the television type.
        int ui = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK;
        if (ui == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return true;
        android.content.pm.PackageManager pm = getPackageManager();
        // Devices not reporting TV mode still count as TV if they declare the leanback or
        // television feature.
        return pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEVISION);
    }

    private void pushAndroidTvFlag(WebView wv) {
        // Non-TV devices get the attribute removed, so the page never keeps a stale TV flag.
        String js = isAndroidTelevision()
            ? "document.documentElement.setAttribute('data-android-tv','1');" +
              "window.dispatchEvent(new Event('melobot-android-tv'));"
            : "document.documentElement.removeAttribute('data-android-tv');";
        wv.post(() -> wv.evaluateJavascript(js, null));
    }
}
