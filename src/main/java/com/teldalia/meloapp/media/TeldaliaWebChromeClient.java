package com.teldalia.meloapp.media;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/** The app's WebChromeClient; Capacitor's own handling (permissions, file chooser, console) stays. */
public class TeldaliaWebChromeClient extends BridgeWebChromeClient {

  public TeldaliaWebChromeClient(Bridge bridge) {
    super(bridge);
  }
}
