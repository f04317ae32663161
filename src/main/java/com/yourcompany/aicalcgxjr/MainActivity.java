/*
 * Hosts the web app in a Capacitor bridge activity and puts a native policy in front of the
 * requests and navigations its WebView makes. onCreate secures the window, hands the bridge and
 * activity to two guard objects, exposes them to page script under two JavaScript names, and
 * installs a WebViewClient that asks the network guard before each request goes through. Page
 * script sets the mode and grants exceptions through the guard's interface methods, while the
 * client records the main-frame URL that decides whether those calls are honoured. Blocked
 * requests get a 403 text reply or are cancelled, and a window event tells the page.
 */
package com.yourcompany.aicalcgxjr;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends BridgeActivity {
  private final NativeNetworkGuard nativeNetworkGuard = new NativeNetworkGuard();
  private final NativePrivacyGuard nativePrivacyGuard = new NativePrivacyGuard();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the window is secure from its first frame; screenshots stay
    // blocked until the app's own page script calls setScreenshotAllowed(true).
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE
    );
    super.onCreate(savedInstanceState);

    Bridge bridge = getBridge();
    // The guards are wired only when the bridge has a WebView; otherwise neither interface is
    // exposed and the guarded client is not set.
    if (bridge != null && bridge.getWebView() != null) {
      nativeNetworkGuard.setBridge(bridge);
      nativePrivacyGuard.setActivity(this);
      bridge.getWebView().addJavascriptInterface(nativeNetworkGuard, "AndroidNetworkGuard");
      bridge.getWebView().addJavascriptInterface(nativePrivacyGuard, "AndroidPrivacyGuard");
      bridge.setWebViewClient(new GuardedBridgeWebViewClient(bridge, nativeNetworkGuard));
    }
  }

  /**
   * Lets page script toggle FLAG_SECURE; JavaScript interface calls arrive off the UI thread, so
   * the window change is posted to the UI thread.
   */
  private static class NativePrivacyGuard {
    /**
     * Volatile because it is written on the UI thread in onCreate and read on the JavaScript
     * interface thread.
     */
    private volatile MainActivity activity;

    void setActivity(MainActivity activity) {
      this.activity = activity;
    }

    @JavascriptInterface
    public void setScreenshotAllowed(boolean allowed) {
      final MainActivity activeActivity = activity;
      // Ignored before setActivity and whenever the main frame is not an app page, so a remote
      // page in the main frame cannot lift the screenshot block.
      if (activeActivity == null || !activeActivity.nativeNetworkGuard.isAppPage()) return;
      activeActivity.runOnUiThread(() -> {
        if (allowed) {
          activeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
          activeActivity.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
          );
        }
      });
    }
  }

  /**
   * Holds the policy state: a mode string and three exception collections. Interface calls write
   * them on one thread and the WebView reads them in shouldAllow on request threads, so volatile
   * fields and concurrent collections keep those accesses visible.
   */
  private static class NativeNetworkGuard {
    /**
     * A host granted through allowOnce stays open this long: a call at 1000 ms admits the host
     * until 16000 ms.
     */
    private static final long ALLOW_ONCE_WINDOW_MS = 15000;
    private volatile Bridge bridge;
    /**
     * Starts at ask, so external requests are blocked until page script grants them or switches
     * the mode.
     */
    private volatile String mode = "ask";
    private final Set<String> allowOnceUrls = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> allowOnceHosts = new ConcurrentHashMap<>();
    private final Set<String> allowSessionHosts = ConcurrentHashMap.newKeySet();
    // The main frame's page as it is requested; only the app's own pages may change the guards.
    // Before the start page is requested no other page can call.
    private volatile String pageUrl;

    void setBridge(Bridge bridge) {
      this.bridge = bridge;
    }

    void setPageUrl(String url) {
      this.pageUrl = url;
    }

    boolean isAppPage() {
      String url = pageUrl;
      return url == null || "localhost".equals(Uri.parse(url).getAuthority());
    }

    @JavascriptInterface
    public void setMode(String nextMode) {
      if (!isAppPage()) return;
      // Any other value leaves the mode unchanged.
      if ("allow".equals(nextMode) || "ask".equals(nextMode) || "deny".equals(nextMode)) {
        mode = nextMode;
      }
    }

    @JavascriptInterface
    public void allowOnce(String url) {
      if (url == null || url.isEmpty() || !isAppPage()) return;
      // The exact URL gets a single-use entry even when it has no host; a host, if present, is
      // also admitted for a timed window so follow-up requests to it pass.
      allowOnceUrls.add(url);
      try {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host != null && !host.isEmpty()) {
          // A repeated call replaces the expiry, so the window runs from the latest call.
          allowOnceHosts.put(host, System.currentTimeMillis() + ALLOW_ONCE_WINDOW_MS);
        }
      } catch (Exception ignored) {
      }
    }

    @JavascriptInterface
    public void allowSession(String host) {
      if (host != null && !host.isEmpty() && isAppPage()) {
        allowSessionHosts.add(host);
      }
    }

    /**
     * Internal URIs pass in every mode; otherwise allow and deny decide outright, and in ask mode
     * the session host, the single-use URL and the timed host are checked in that order.
     */
    boolean shouldAllow(Uri uri, String method) {
      if (uri == null || isInternal(uri)) return true;
      String url = uri.toString();
      String host = uri.getHost();
      if ("allow".equals(mode)) return true;
      if ("deny".equals(mode)) return false;
      if (host != null && allowSessionHosts.contains(host)) return true;
      // remove both tests and consumes the entry, so the same URL passes only once unless its host
      // is still inside its window.
      if (allowOnceUrls.remove(url)) return true;
      if (host != null && isAllowOnceHostActive(host)) return true;
      return false;
    }

    private boolean isAllowOnceHostActive(String host) {
      Long expiresAt = allowOnceHosts.get(host);
      if (expiresAt == null) return false;
      // Expired entries are dropped here, on the first check after they lapse.
      if (System.currentTimeMillis() <= expiresAt) return true;
      allowOnceHosts.remove(host);
      return false;
    }

    void reportBlocked(String url, String method) {
      Bridge activeBridge = bridge;
      if (activeBridge == null) return;
      // The JSON is built by hand with escaped values; a null method is reported as GET.
      String payload = "{\"url\":\"" + escapeJson(url) +
        "\",\"method\":\"" + escapeJson(method == null ? "GET" : method) +
        "\",\"source\":\"webview\"}";
      // reportBlocked is reached from shouldInterceptRequest, which runs off the UI thread, so the
      // event is posted to the UI thread.
      activeBridge.getActivity().runOnUiThread(() -> {
        activeBridge.triggerWindowJSEvent("aicalcNativeNetworkBlocked", payload);
      });
    }

    private boolean isInternal(Uri uri) {
      String scheme = uri.getScheme();
      String host = uri.getHost();
      // A URI with no scheme, such as a relative reference, is treated as internal.
      if (scheme == null) return true;
      if ("about".equals(scheme) || "blob".equals(scheme) || "data".equals(scheme) || "file".equals(scheme) || "capacitor".equals(scheme)) {
        return true;
      }
      if ("localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host)) {
        return true;
      }
      // Runtime files under a /pyodide/ path on two public CDN hosts also count as internal, so
      // they load in any mode.
      return isPyodideRuntime(uri);
    }

    private boolean isPyodideRuntime(Uri uri) {
      String host = uri.getHost();
      String path = uri.getPath();
      return ("cdn.jsdelivr.net".equals(host) || "unpkg.com".equals(host)) && path != null && path.contains("/pyodide/");
    }

    private String escapeJson(String value) {
      if (value == null) return "";
      StringBuilder escaped = new StringBuilder(value.length() + 16);
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        switch (c) {
          case '"':
            escaped.append("\\\"");
            break;
          case '\\':
            escaped.append("\\\\");
            break;
          case '\n':
            escaped.append("\\n");
            break;
          case '\r':
            escaped.append("\\r");
            break;
          case '\t':
            escaped.append("\\t");
            break;
          default:
            if (c < 0x20) {
              escaped.append(String.format("\\u%04x", (int) c));
            } else {
              escaped.append(c);
            }
        }
      }
      return escaped.toString();
    }
  }

  /**
   * Consults the guard before handing each request to the bridge's own client logic.
   */
  private static class GuardedBridgeWebViewClient extends BridgeWebViewClient {
    private final NativeNetworkGuard guard;

    GuardedBridgeWebViewClient(Bridge bridge, NativeNetworkGuard guard) {
      super(bridge);
      this.guard = guard;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // The main-frame URL is recorded before the policy check, so it is updated even when that
      // request is then blocked.
      if (request.isForMainFrame()) guard.setPageUrl(request.getUrl().toString());
      if (guard.shouldAllow(request.getUrl(), request.getMethod())) {
        return super.shouldInterceptRequest(view, request);
      }
      guard.reportBlocked(request.getUrl().toString(), request.getMethod());
      // Returning a response instead of deferring to the bridge stops the WebView from fetching
      // the resource; the page sees a 403.
      return blockedResponse();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      if (guard.shouldAllow(request.getUrl(), request.getMethod())) {
        return super.shouldOverrideUrlLoading(view, request);
      }
      guard.reportBlocked(request.getUrl().toString(), request.getMethod());
      // Returning true cancels the navigation.
      return true;
    }

    private WebResourceResponse blockedResponse() {
      byte[] body = "Blocked by PsnCalc network policy".getBytes(StandardCharsets.UTF_8);
      WebResourceResponse response = new WebResourceResponse(
        "text/plain",
        "UTF-8",
        new ByteArrayInputStream(body)
      );
      response.setStatusCodeAndReasonPhrase(403, "Blocked");
      return response;
    }
  }
}
