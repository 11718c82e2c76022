/*
 * Bridges WebView calls to AppMetrica analytics. A static activation entry, given the Application,
 * starts the SDK at most once per process with crash, native-crash and location reporting turned
 * on. Three plugin methods forward a user profile id, named events with attributes, and error
 * messages to the SDK. Each resolves on success and rejects with the exception message when the
 * SDK call throws. Event attributes pass through jsToMap, which flattens them into scalar values
 * first.
 */
package com.teldalia.meloapp.analytics;

import android.app.Application;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.teldalia.meloapp.BuildConfig;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Yandex AppMetrica bridge for Capacitor WebView.
 *
 * With an empty {@link #YANDEX_API_KEY} activation is skipped.
 */
@CapacitorPlugin(name = "AppMetrica")
public class AppMetricaPlugin extends Plugin {

    /**
     * Log tag shared by the activation success, skip and failure messages.
     */
    private static final String TAG = "TeldaliaAppMetrica";

    /** AppMetrica API key; activation is skipped when empty. */
    static final String YANDEX_API_KEY = "YOUR_APPMETRICA_API_KEY";

    /**
     * Set only after activate returns without throwing, so a skipped or failed activation is tried
     * again on the next call.
     */
    private static boolean activated;

    /** Activates AppMetrica once per process. */
    public static void activateIfNeeded(Application application) {
        if (activated) return;
        // Trimming makes a whitespace-only key count as empty, so activation is skipped with a
        // warning.
        String key = YANDEX_API_KEY.trim();
        if (key.isEmpty()) {
            Log.w(TAG, "YANDEX_API_KEY empty — skip AppMetrica.activate");
            return;
        }
        try {
            AppMetrica.activate(
                application,
                AppMetricaConfig.newConfigBuilder(key)
                    .withAppVersion(BuildConfig.VERSION_NAME)
                    .withCrashReporting(true)
                    .withLocationTracking(true)
                    .withNativeCrashReporting(true)
                    .build()
            );
            activated = true;
            Log.i(TAG, "AppMetrica activated");
        } catch (Exception e) {
            // The failure is logged and not rethrown, so the caller carries on without analytics
            // and activated stays false.
            Log.e(TAG, "AppMetrica.activate failed", e);
        }
    }

    @PluginMethod
    public void setUserProfileID(PluginCall call) {
        String id = call.getString("id", "");
        // An absent or empty id resolves without calling the SDK, so JS sees success.
        if (id == null || id.isEmpty()) {
            call.resolve();
            return;
        }
        try {
            AppMetrica.setUserProfileID(id);
            call.resolve();
        } catch (Exception e) {
            call.reject("setUserProfileID failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void reportEvent(PluginCall call) {
        String name = call.getString("name", "");
        // Unlike setUserProfileID, a missing or empty name rejects the call.
        if (name == null || name.isEmpty()) {
            call.reject("name required");
            return;
        }
        JSObject attributes = call.getObject("attributes", new JSObject());
        try {
            Map<String, Object> attrs = jsToMap(attributes);
            // jsToMap drops null values, so {"a": null} leaves an empty map and the event is
            // reported by name alone.
            if (attrs.isEmpty()) {
                AppMetrica.reportEvent(name);
            } else {
                AppMetrica.reportEvent(name, attrs);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("reportEvent failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void reportError(PluginCall call) {
        // A missing message falls back to "error"; no Throwable is attached, so only the message
        // text is reported.
        String message = call.getString("message", "error");
        try {
            AppMetrica.reportError(message, (Throwable) null);
            call.resolve();
        } catch (Exception e) {
            call.reject("reportError failed: " + e.getMessage(), e);
        }
    }

    /**
     * Numbers, booleans and strings are copied as they are, nulls are dropped, and anything else
     * is stringified, e.g. {"n":1,"tags":["a"]} becomes n=1 and tags="[\"a\"]".
     */
    private static Map<String, Object> jsToMap(JSObject js) {
        Map<String, Object> out = new HashMap<>();
        if (js == null) return out;
        Iterator<String> keys = js.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object v = js.opt(key);
            // JSONObject.NULL is the JSON null marker and is distinct from Java null; both are
            // skipped.
            if (v == null || v == JSONObject.NULL) continue;
            if (v instanceof Number || v instanceof Boolean || v instanceof String) {
                out.put(key, v);
            } else {
                out.put(key, String.valueOf(v));
            }
        }
        return out;
    }
}
