// Stand-in for Capacitor's Android runtime, which no registry serves: only the members this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

public class Bridge {
  private final Activity activity;
  private final WebView webView;

  Bridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  public WebView getWebView() {
    return webView;
  }

  public Activity getActivity() {
    return activity;
  }

  public void setWebViewClient(BridgeWebViewClient client) {
    webView.setWebViewClient(client);
  }

  // Hands page script a window event of that name, its JSON data as the event's detail.
  public void triggerWindowJSEvent(String eventName, String data) {
    webView.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('" + eventName + "', {detail: " + data + "}))", null);
  }
}
