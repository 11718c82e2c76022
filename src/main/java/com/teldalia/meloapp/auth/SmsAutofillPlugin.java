package com.teldalia.meloapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Android SMS Retriever API for one-time-password autofill.
 *
 * Registers {@link #receiver} and starts the SMS retriever; when the
 * SMS arrives its full text is forwarded to listeners as
 * {@code smsReceived}. {@code getAppSignature} returns the
 * 11-character app hash that the server appends to the SMS body.
 */
@CapacitorPlugin(name = "SmsAutofill")
public class SmsAutofillPlugin extends Plugin {

    private BroadcastReceiver receiver;

    @PluginMethod
    public void getAppSignature(PluginCall call) {
        JSObject out = new JSObject();
        // Any failure yields an empty signature rather than a rejection.
        String token = "";
        try {
            token = appSignature(getContext());
        } catch (Exception ignored) {
            // Return empty signature so JS can distinguish "not supported".
        }
        out.put("signature", token);
        call.resolve(out);
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        Context context = getContext();
        // The receiver is registered before the retriever starts, so an SMS that arrives quickly
        // is not missed.
        registerReceiver(context);
        try {
            SmsRetriever.getClient(context)
                .startSmsRetriever()
                .addOnSuccessListener(unused -> {
                    JSObject out = new JSObject();
                    out.put("started", true);
                    call.resolve(out);
                })
                .addOnFailureListener(error -> {
                    // When the retriever fails to start, the receiver is dropped and the call
                    // still resolves, with started=false.
                    unregisterReceiver();
                    JSObject out = new JSObject();
                    out.put("started", false);
                    call.resolve(out);
                });
            return;
        } catch (Exception e) {
            // Starting the retriever failed; unregister so a later
            // retry does not leak a live receiver.
            unregisterReceiver();
            JSObject out = new JSObject();
            out.put("started", false);
            call.resolve(out);
        }
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        unregisterReceiver();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // The receiver must not outlive the plugin.
        unregisterReceiver();
        super.handleOnDestroy();
    }

    private void registerReceiver(Context context) {
        // Only one receiver at a time; a second startListening keeps the existing one.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                Object statusObj = extras.get(SmsRetriever.EXTRA_STATUS);
                // A missing or unexpected status is ignored, and the receiver stays registered.
                if (!(statusObj instanceof Status)) return;
                Status status = (Status) statusObj;
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
                    JSObject out = new JSObject();
                    out.put("message", message);
                    // The third argument retains the event until a listener is attached.
                    notifyListeners("smsReceived", out, true);
                }
                // One-shot semantics: once we have delivered (success or
                // failure) there is no value in staying listening. The
                // TS side can call startListening() again for the next
                // OTP request.
                unregisterReceiver();
            }
        };
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Exported so Play services can deliver the broadcast; SEND_PERMISSION limits senders to
        // holders of that permission.
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    private void unregisterReceiver() {
        // The field is cleared before unregistering, so nested or repeated calls unregister at
        // most once.
        BroadcastReceiver r = receiver;
        receiver = null;
        if (r != null) {
            try {
                getContext().unregisterReceiver(r);
            } catch (Exception ignored) {
                // Receiver was already unregistered. Ignore.
            }
        }
    }

    // ────────────── App Signature helpers ──────────────
    // The 11-character hash that the server must append to the SMS
    // body so this app can recognise its OTP.
    private static final String HASH_TYPE = "SHA-256";
    /**
     * 9 bytes encode to exactly 12 Base64 characters without padding, and the result is then cut
     * to 11.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    static String appSignature(Context context) throws Exception {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            );
            if (info.signingInfo != null) {
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = new Signature[0];
            }
        } else {
            PackageInfo info = pm.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            );
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) return "";
        // Only the first signer is hashed, joined to the package name by one space.
        String appInfo = packageName + " " + signatures[0].toCharsString();
        MessageDigest md = MessageDigest.getInstance(HASH_TYPE);
        md.update(appInfo.getBytes(StandardCharsets.UTF_8));
        byte[] hash = md.digest();
        byte[] truncated = new byte[NUM_HASHED_BYTES];
        System.arraycopy(hash, 0, truncated, 0, NUM_HASHED_BYTES);
        String encoded = Base64.encodeToString(
            truncated,
            Base64.NO_WRAP | Base64.NO_PADDING
        );
        // With 9 input bytes the encoding is always 12 characters, so this branch always runs.
        if (encoded.length() > NUM_BASE64_CHAR) {
            encoded = encoded.substring(0, NUM_BASE64_CHAR);
        }
        return encoded;
    }
}
