// Stand-in for Capacitor's Android runtime, which no registry serves: the WebView's own answers.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
  public BridgeWebViewClient(Bridge bridge) {
  }
}
