// Stand-in for Capacitor's Android runtime, which no registry serves: shows a WebView on the app's
// start page, with a Bridge to it.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
  private Bridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    bridge = new Bridge(this, webView);
    bridge.setWebViewClient(new BridgeWebViewClient(bridge));
    webView.loadUrl("https://localhost/");
  }

  public Bridge getBridge() {
    return bridge;
  }
}
