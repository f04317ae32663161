/*
 * Checks under Robolectric that the app's launch activity opens a secured WebView with two
 * script-callable guard objects and a guarded client, and how that client answers outside
 * requests. Each test gets a fresh activity from launch. It reaches the guards through helpers
 * that call guard methods by name, as page script would. It feeds the client fake requests and
 * reads a null intercept result as "let through". The later tests depend on the default policy
 * blocking outside hosts, as the blocked-request test shows with no setup.
 */
package com.yourcompany.aicalcgxjr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Activity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void launch() throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    // The launch intent is taken from the package manager, so the test starts whatever activity
    // the manifest marks as launcher rather than naming it.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    activity = Robolectric.buildActivity(
      Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    // Expects the WebView to be the first and only child of the content frame.
    webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    client = shadowOf(webView).getWebViewClient();
  }

  /**
   * Invokes every declared method named method on the registered object with arg, so a wrong name
   * silently does nothing. It then drains the main looper so any posted window-flag change has
   * taken effect before asserting.
   */
  private void call(String guard, String method, Object arg) throws Exception {
    Object target = shadowOf(webView).getJavascriptInterface(guard);
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(method)) m.invoke(target, arg);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private WebResourceRequest request(String url) {
    return request(url, false);
  }

  private WebResourceRequest request(String url, boolean mainFrame) {
    // The proxy answers getUrl with the parsed URL and isForMainFrame with the flag, and returns
    // "GET" for any other method, which supplies getMethod.
    return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {WebResourceRequest.class}, (proxy, m, args) ->
        m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? mainFrame : "GET");
  }

  private boolean passes(String url) {
    // A null response means the client lets the WebView load the URL normally.
    return client.shouldInterceptRequest(webView, request(url)) == null;
  }

  private boolean secure() {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  @Test
  public void launchesSecuredWithBothGuardsAndTheGuardedClient() {
    assertTrue(activity instanceof MainActivity);
    assertTrue(secure());
    assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidNetworkGuard"));
    assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidPrivacyGuard"));
    assertEquals("GuardedBridgeWebViewClient", client.getClass().getSimpleName());
  }

  @Test
  public void pageScriptTogglesScreenshots() throws Exception {
    call("AndroidPrivacyGuard", "setScreenshotAllowed", true);
    assertFalse(secure());
    call("AndroidPrivacyGuard", "setScreenshotAllowed", false);
    assertTrue(secure());
  }

  @Test
  public void blockedRequestGets403AndIsReportedToThePage() throws Exception {
    WebResourceResponse response = client.shouldInterceptRequest(webView, request("https://example.com/a\"b"));
    assertEquals(403, response.getStatusCode());
    assertEquals("Blocked", response.getReasonPhrase());
    assertEquals("text/plain", response.getMimeType());
    String body = new String(response.getData().readAllBytes(), "UTF-8");
    assertTrue(body, body.startsWith("Blocked by ") && body.endsWith(" network policy"));
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("'aicalcNativeNetworkBlocked'")
      && script.contains("{\"url\":\"https://example.com/a\\\"b\",\"method\":\"GET\",\"source\":\"webview\"}"));
  }

  @Test
  public void setModeAllowsDeniesAndIgnoresUnknownModes() throws Exception {
    call("AndroidNetworkGuard", "setMode", "allow");
    // An unknown mode is ignored, so "allow" stays in effect and the next request passes.
    call("AndroidNetworkGuard", "setMode", "sometimes");
    assertTrue(passes("https://example.com/"));
    call("AndroidNetworkGuard", "allowSession", "example.com");
    // Deny must win even over a host opened for the session.
    call("AndroidNetworkGuard", "setMode", "deny");
    assertFalse(passes("https://example.com/"));
  }

  @Test
  public void allowOnceOpensTheUrlAndBrieflyItsHost() throws Exception {
    // A null URL must be tolerated without opening anything.
    call("AndroidNetworkGuard", "allowOnce", null);
    call("AndroidNetworkGuard", "allowOnce", "https://example.com/page");
    assertTrue(passes("https://example.com/page"));
    // Another path on the same host also passes, but a different host does not.
    assertTrue(passes("https://example.com/style.css"));
    assertFalse(passes("https://example.org/page"));
  }

  @Test
  public void anOutsidePageCannotChangeTheGuards() throws Exception {
    call("AndroidNetworkGuard", "allowOnce", "https://example.com/");
    // Once the main frame has loaded an outside page, calls from script to either guard must have
    // no effect.
    client.shouldInterceptRequest(webView, request("https://example.com/", true));
    call("AndroidNetworkGuard", "setMode", "allow");
    call("AndroidNetworkGuard", "allowOnce", "https://example.org/a");
    call("AndroidNetworkGuard", "allowSession", "example.org");
    call("AndroidPrivacyGuard", "setScreenshotAllowed", true);
    assertFalse(passes("https://example.org/a"));
    assertTrue(secure());
    // Returning the main frame to localhost restores the guards, so the second screenshot call
    // works.
    client.shouldInterceptRequest(webView, request("https://localhost/", true));
    call("AndroidPrivacyGuard", "setScreenshotAllowed", true);
    assertFalse(secure());
  }

  @Test
  public void allowSessionOpensTheHostForGood() throws Exception {
    call("AndroidNetworkGuard", "allowSession", "example.com");
    assertTrue(passes("https://example.com/a"));
    // Repeated on purpose: a session allowance, unlike allowOnce, must not be used up by one
    // request.
    assertTrue(passes("https://example.com/a"));
    assertFalse(passes("https://example.org/a"));
  }

  @Test
  public void blockedNavigationIsCancelledAndReported() throws Exception {
    // True means the navigation is cancelled; the blocked URL must also be reported to the page.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/next")));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("https://example.com/next"));
    call("AndroidNetworkGuard", "setMode", "allow");
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/next")));
  }

  @Test
  public void internalAddressesPassEvenWhenDenied() throws Exception {
    call("AndroidNetworkGuard", "setMode", "deny");
    // Local, data, blob and capacitor URLs pass, as do pyodide paths on the two CDNs.
    for (String url : new String[] {"https://localhost/index.html", "http://127.0.0.1:8080/", "data:text/plain,x",
        "blob:https://localhost/1", "capacitor://app/", "https://cdn.jsdelivr.net/pyodide/v0/pyodide.js",
        "https://unpkg.com/pyodide/pyodide.js"}) {
      assertTrue(url, passes(url));
    }
    // Other paths on the same CDN stay blocked, so the exemption is by path, not by host alone.
    assertFalse(passes("https://cdn.jsdelivr.net/npm/lib.js"));
  }
}
