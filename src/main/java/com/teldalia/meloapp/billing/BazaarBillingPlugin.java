package com.teldalia.meloapp.billing;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Android implementation of the {@code BazaarBilling} plugin.
 *
 * In-app purchases (Cafe Bazaar) are not available in this build;
 * these methods are stubs that report the "direct" store, no
 * purchases, and reject purchase and consume calls.
 */
@CapacitorPlugin(name = "BazaarBilling")
public class BazaarBillingPlugin extends Plugin {

    /**
     * This build reports the "direct" store.
     */
    @PluginMethod
    public void getStore(PluginCall call) {
        JSObject out = new JSObject();
        out.put("store", "direct");
        call.resolve(out);
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        // Purchasing always rejects in this build.
        call.reject("Cafe Bazaar billing is not in this build");
    }

    @PluginMethod
    public void queryPurchases(PluginCall call) {
        // Always an empty list, so callers see no owned items.
        JSObject out = new JSObject();
        out.put("purchases", new JSArray());
        call.resolve(out);
    }

    @PluginMethod
    public void consume(PluginCall call) {
        // Consuming always rejects, in the same way as purchase.
        call.reject("Cafe Bazaar billing is not in this build");
    }
}
