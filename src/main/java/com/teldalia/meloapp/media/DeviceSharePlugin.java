/*
 * Shares plain text from the web layer through the Android chooser. The call is rejected when the
 * text is blank. A non-blank title becomes both the subject extra and the chooser title.
 */
package com.teldalia.meloapp.media;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Native share sheet for plain text. */
@CapacitorPlugin(name = "DeviceShare")
public class DeviceSharePlugin extends Plugin {

  @PluginMethod
  public void share(PluginCall call) {
    String text = call.getString("text", "");
    String title = call.getString("title", "");
    // Whitespace-only text is rejected before any intent is built.
    if (text == null || text.trim().isEmpty()) {
      call.reject("text required");
      return;
    }
    try {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_TEXT, text);
      if (title != null && !title.trim().isEmpty()) {
        send.putExtra(Intent.EXTRA_SUBJECT, title);
      }
      // An empty title gives the chooser a null title, so the system uses its default heading.
      Intent chooser = Intent.createChooser(send, title != null && !title.isEmpty() ? title : null);
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(chooser);
      call.resolve();
    } catch (Exception e) {
      call.reject("share failed: " + e.getMessage(), e);
    }
  }
}
