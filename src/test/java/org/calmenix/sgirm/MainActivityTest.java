/*
 * Checks how the launched activity wires its WebView: the home URL, and a cache mode chosen by
 * whether the network is validated; the three JavaScript bridges and the document-start script;
 * which links stay inside the WebView; how load errors swap the WebView for an error panel and
 * back; back navigation; and when the page is asked to flush its offline queue. setUp installs the
 * host, and each test then launches its own activity. Tests that depend on network state call
 * network before launching, because the cache mode is read from the active network's capabilities.
 */
package org.calmenix.sgirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The page that every launch and every retry loads; the asserts compare this exact string,
   * trailing slash included.
   */
  private static final String HOME = "https://www.portal.example/veille-sanitaire/";
  /**
   * The exact script sent to ask the page to flush. On a page that has not defined
   * window.SGIRMOfflineQueue, the && stops before the call, so the script does nothing there.
   */
  private static final String FLUSH = "window.SGIRMOfflineQueue && window.SGIRMOfflineQueue.flush();";

  private final ConnectivityManager connectivity =
      RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

  @Before
  public void setUp() {
    Host.install();
  }

  /** The active network has internet, validated or not, as after a portal sign-in page. */
  private void network(boolean validated) {
    // The existing capabilities of the current default network are replaced, not added to. Calling
    // this a second time with false, as the error test does, turns a validated network into an
    // unvalidated one.
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  /**
   * Builds a GET request that counts as a user gesture, is not a redirect and has no headers, so
   * only the URL and the main-frame flag change between cases.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void launchLoadsHomeWithBridgesAndOfflineScript() throws Exception {
    // With a validated network, launch is expected to use LOAD_DEFAULT; the retry in the error
    // test covers the unvalidated case.
    network(true);
    Activity activity = Host.launch().get();
    WebView webView = Host.webView(activity);
    assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
    for (String bridge : new String[] {"SGIRMNativeQueue", "SGIRMSpeech", "SGIRMApp"}) {
      assertNotNull(bridge, Host.bridge(activity, bridge));
    }
    assertEquals(Set.of(Set.of("https://portal.example", "https://www.portal.example")),
        Set.copyOf(SupportLibReflectionUtil.documentStartScripts(webView).values()));
  }

  @Test
  public void portalLinksStayAndOthersGoToTheSystem() throws Exception {
    Activity activity = Host.launch().get();
    WebView webView = Host.webView(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // The www host with the home path and the bare host are both kept: the client returns false
    // and starts nothing.
    assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME + "signaux", true)));
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Plain http on the portal host is treated like a foreign host, so the scheme is part of the
    // check. Each such link goes out as an ACTION_VIEW intent carrying the same URI.
    for (String url : new String[] {"http://www.portal.example/veille-sanitaire/", "https://autre.example/"}) {
      assertTrue(client.shouldOverrideUrlLoading(webView, request(url, true)));
      Intent sent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, sent.getAction());
      assertEquals(Uri.parse(url), sent.getData());
    }
    // With no app to take it, the link is dropped and the WebView still does not load it.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
    // resolves the intent. The client must absorb that and still return true.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://autre.example/", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void loadFailuresCancelTlsAndSwapInTheErrorPanel() throws Exception {
    network(true);
    Activity activity = Host.launch().get();
    WebView webView = Host.webView(activity);
    FrameLayout root = (FrameLayout) webView.getParent();
    WebViewClient client = shadowOf(webView).getWebViewClient();

    // Shadow.newInstanceOf builds a handler without running its constructor. The SslError is null,
    // so the test passes only if the client cancels without reading the error.
    SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
    client.onReceivedSslError(webView, handler, null);
    assertTrue(shadowOf(handler).wasCancelCalled());

    // An error on a subresource, not the main frame, must leave the WebView as the root's child.
    client.onReceivedError(webView, request(HOME + "app.js", false), null);
    assertSame(webView, root.getChildAt(0));

    // A main-frame error replaces the WebView. The root then holds a single panel containing, in
    // order, a title, the message from resources and a retry button.
    client.onReceivedError(webView, request(HOME, true), null);
    LinearLayout panel = (LinearLayout) root.getChildAt(0);
    assertEquals(1, root.getChildCount());
    assertEquals("Connexion impossible", ((TextView) panel.getChildAt(0)).getText().toString());
    assertEquals(activity.getString(R.string.connection_error_message),
        ((TextView) panel.getChildAt(1)).getText().toString());
    Button retry = (Button) panel.getChildAt(2);
    assertEquals("Réessayer", retry.getText().toString());

    // Retry goes home again, cache first now that the network is no longer validated.
    network(false);
    // A deeper page is loaded first, to prove that retry goes to HOME and not to the last URL.
    webView.loadUrl(HOME + "signaux");
    retry.performClick();
    assertSame(webView, root.getChildAt(0));
    assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

    // A fresh main-frame error followed by onPageStarted shows that the start of any load takes
    // the panel down and puts the WebView back.
    client.onReceivedError(webView, request(HOME, true), null);
    client.onPageStarted(webView, HOME, null);
    assertSame(webView, root.getChildAt(0));
  }

  @Test
  public void backWalksHistoryThenLeaves() throws Exception {
    Activity activity = Host.launch().get();
    WebView webView = Host.webView(activity);
    // The shadow's history flag decides the branch; no real history exists in the WebView.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    // The count stays at 1: with no history, back finishes the activity instead of calling goBack.
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void networkAndResumeAskThePageToFlush() throws Exception {
    ActivityController<? extends Activity> controller = Host.launch();
    WebView webView = Host.webView(controller.get());
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // The flush that follows launch is posted with a delay and has run once the main looper has
    // idled 500 ms.
    looper.idleFor(Duration.ofMillis(500));
    assertEquals(FLUSH, shadowOf(webView).getLastEvaluatedJavascript());

    // Evaluating an empty script resets the last evaluated script, so the asserts that follow see
    // only a new flush.
    webView.evaluateJavascript("", null);
    ConnectivityManager.NetworkCallback callback =
        shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    callback.onAvailable(connectivity.getActiveNetwork());
    // Nothing after 499 ms and the flush after one more millisecond: the delay after onAvailable
    // is exactly 500 ms.
    looper.idleFor(Duration.ofMillis(499));
    assertEquals("", shadowOf(webView).getLastEvaluatedJavascript());
    looper.idleFor(Duration.ofMillis(1));
    assertEquals(FLUSH, shadowOf(webView).getLastEvaluatedJavascript());

    webView.evaluateJavascript("", null);
    // A pause followed by a resume asks again, after the same 500 ms.
    controller.pause().resume();
    looper.idleFor(Duration.ofMillis(500));
    assertEquals(FLUSH, shadowOf(webView).getLastEvaluatedJavascript());

    controller.pause().stop().destroy();
    // Destroy must unregister the network callback; otherwise it would stay in this list.
    assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void offlineScriptRunsAgainOnEachPageFinish() throws Exception {
    WebView webView = Host.webView(Host.launch().get());
    // Takes the first registered document-start script and expects onPageFinished to evaluate that
    // same text, so each finished page also runs it by evaluation.
    String script = SupportLibReflectionUtil.documentStartScripts(webView).keySet().iterator().next();
    shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
    assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
  }
}
