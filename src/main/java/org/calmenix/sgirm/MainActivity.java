/*
 * Hosts the web application in a full-screen WebView and wires it to native services. onCreate
 * creates the offline store and a network callback, createWebView configures the WebView and
 * installs the three JavaScript bridges and the fetch-wrapping script, and loadHome picks a cache
 * mode from current connectivity before loading the start page. The injected script sends failed
 * JSON writes to the native queue bridge, and replays them when flush is called from the network
 * callback, onResume, the page's online event or its own timer. Microphone and file-picker
 * requests wait in pending fields until the permission or picker result arrives, and onDestroy
 * releases the recognizer, network callback, pending file callback and WebView.
 */
package org.calmenix.sgirm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

/**
 * The Android shell around the web application.  It behaves like a restricted browser:
 * in-app navigation stays on the application's HTTPS hosts, mixed content and all TLS
 * errors are refused, and other links are delegated to the Android system.
 */
public final class MainActivity extends Activity {

  /**
   * Start page for loadHome and the retry button. Its scheme and host are among those handleUrl
   * keeps inside the WebView, so it is never sent to an external app.
   */
  private static final String HOME_URL = "https://www.portal.example/veille-sanitaire/";
  /**
   * Request codes route results back to the right flow. 4107 is matched in onActivityResult for
   * the file chooser. 4108 answers a page's WebView microphone request, and 4109, declared below,
   * belongs to native dictation. They must stay distinct because onRequestPermissionsResult
   * branches on them.
   */
  private static final int FILE_CHOOSER_REQUEST = 4107;
  private static final int AUDIO_PERMISSION_REQUEST = 4108;

  private WebView webView;
  private FrameLayout root;
  /**
   * At most one file chooser callback waits at a time. Each path resolves it exactly once: with
   * the picked URIs, or with null when a newer chooser replaces it, when no picker app exists, or
   * on destroy.
   */
  private ValueCallback<Uri[]> pendingFileCallback;
  /**
   * Holds the WebView microphone request while the Android runtime permission prompt is open;
   * onRequestPermissionsResult grants or denies it and clears the field. Only the latest parked
   * request is kept.
   */
  private PermissionRequest pendingAudioPermissionRequest;
  /**
   * Non-null only while a dictation session exists. stopNativeSpeech cancels, destroys and nulls
   * it, and startNativeSpeech calls that first, so no more than one recognizer is held.
   */
  private SpeechRecognizer speechRecognizer;

  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Backs the SGIRMNativeQueue bridge. It is created in onCreate before the WebView loads any
   * page, so bridge calls find it set.
   */
  private OfflineQueueStore offlineQueueStore;
  private static final int NATIVE_AUDIO_PERMISSION_REQUEST = 4109;
  /**
   * True from the moment native dictation asks for the microphone permission until the answer
   * reaches onRequestPermissionsResult.
   */
  private boolean nativeSpeechStartPending;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(Color.rgb(11, 85, 97));
    getWindow().setNavigationBarColor(Color.rgb(244, 250, 252));

    // Kept as a field because showWebView and showConnectionError swap its single child between
    // the WebView and the error panel.
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(244, 250, 252));
    setContentView(root);
    offlineQueueStore = new OfflineQueueStore(this);
    // Must run before loadHome. While connectivityManager is still null, hasValidatedInternet
    // returns false, which would force cache-first loading even when online.
    registerConnectivityMonitoring();

    createWebView();
    loadHome();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void createWebView() {
    webView = new WebView(this);
    webView.setBackgroundColor(Color.rgb(244, 250, 252));
    webView.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));
    // JavaScript and DOM storage are needed by the page and by the injected script. File and
    // content URL access are off, and mixed content is never allowed, so an HTTPS page cannot load
    // HTTP subresources.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setAllowContentAccess(false);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // This value only holds until loadHome, which overwrites the cache mode from connectivity
    // before every home load.
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    // Appends a token to the platform's default user agent and keeps the default string in front
    // of it.
    webView.getSettings().setUserAgentString(
        webView.getSettings().getUserAgentString() + " SGIRM-Android/1.0"
    );

    // Each bridge becomes a window property under the given name. The injected script reads
    // SGIRMNativeQueue and SGIRMApp, and returns without installing anything when the queue bridge
    // is absent. Bridge methods run on a WebView background thread, not the UI thread, which is
    // why the speech, notify and update methods post their work with runOnUiThread.
    webView.addJavascriptInterface(new OfflineQueueBridge(), "SGIRMNativeQueue");
    webView.addJavascriptInterface(new SpeechBridge(), "SGIRMSpeech");
    webView.addJavascriptInterface(new AppUpdateBridge(), "SGIRMApp");
    // Runs the offline script before any page script, and only on documents whose origin is one of
    // the two HTTPS application origins. This way fetch is already wrapped when the page sends its
    // first request.
    WebViewCompat.addDocumentStartJavaScript(
      webView,
      OFFLINE_QUEUE_SCRIPT,
      Set.of("https://portal.example", "https://www.portal.example")
    );
    // Cookies are accepted for the application's own origin, which the script's requests with
    // credentials 'include' send along. Third-party cookies are refused for this WebView.
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookieManager.setAcceptThirdPartyCookies(webView, false);

    WebView.enableSlowWholeDocumentDraw();
    webView.setOnApplyWindowInsetsListener((view, insets) -> insets);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every new page load puts the WebView back into the root. When a retry or a back
        // navigation starts loading, this replaces the connection error panel.
        showWebView();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Evaluates the same script again after each load. Its first statement returns when the
        // installed flag is already set, so fetch is wrapped only once per document.
        view.evaluateJavascript(OFFLINE_QUEUE_SCRIPT, null);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // False lets the WebView load the URL itself. True means handleUrl already passed the URL
        // to another app or dropped it.
        return handleUrl(request.getUrl());
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancels the load on any certificate error, whatever its kind.
        handler.cancel();
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored. Only a failed main document swaps the page for the
        // retry panel.
        if (request.isForMainFrame()) {
          showConnectionError();
        }
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Proceeds only when the origin is one of the two application hosts and the request
        // includes audio capture; any other request is denied. grantAudio grants only
        // RESOURCE_AUDIO_CAPTURE, so if the same request also asks for video, only audio is given.
        if (isAllowedAudioOrigin(request) && requestsAudio(request)) {
          // If Android has not yet granted RECORD_AUDIO, the WebView request is parked.
          // onRequestPermissionsResult answers it later under code 4108.
          if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
              != PackageManager.PERMISSION_GRANTED) {
            pendingAudioPermissionRequest = request;
            requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO},
                AUDIO_PERMISSION_REQUEST
            );
          } else {
            grantAudio(request);
          }
        } else {
          request.deny();
        }
      }

      @Override
      public boolean onShowFileChooser(
          WebView view,
          ValueCallback<Uri[]> filePathCallback,
          FileChooserParams fileChooserParams
      ) {
        // A new chooser replaces an unanswered one. The earlier callback receives null, which
        // tells the WebView that choice was cancelled.
        if (pendingFileCallback != null) {
          pendingFileCallback.onReceiveValue(null);
        }
        pendingFileCallback = filePathCallback;

        // Any MIME type is offered. Only single or multiple selection is taken from
        // fileChooserParams.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE
        );
        try {
          // Returning true tells the WebView the callback will be answered later, from
          // onActivityResult.
          startActivityForResult(intent, FILE_CHOOSER_REQUEST);
          return true;
        } catch (ActivityNotFoundException e) {
          // With no document picker installed, the callback is resolved with null at once and
          // false is returned, so nothing stays pending.
          pendingFileCallback = null;
          filePathCallback.onReceiveValue(null);
          return false;
        }
      }
    });

    root.addView(webView);
  }

  /**
   * Scans the requested resources for audio capture. For example, video plus audio capture returns
   * true, and video capture alone returns false.
   */
  private boolean requestsAudio(PermissionRequest request) {
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return true;
    }
    return false;
  }

  /**
   * Case-insensitive, exact host match. A subdomain of either host does not match. A null origin,
   * or a null host (which equalsIgnoreCase treats as unequal), does not match either.
   */
  private boolean isAllowedAudioOrigin(PermissionRequest request) {
    String host = request.getOrigin() == null ? "" : request.getOrigin().getHost();
    return "portal.example".equalsIgnoreCase(host) || "www.portal.example".equalsIgnoreCase(host);
  }

  private void grantAudio(PermissionRequest request) {
    // Null when a permission result arrives with no request parked; nothing is granted then.
    if (request == null) return;
    // WebView permission requests are answered on the UI thread.
    runOnUiThread(() -> request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Two flows share this callback. Code 4109 is native dictation: on grant it calls
    // startNativeSpeech again, otherwise it sends an error event to the page. Code 4108 answers
    // the parked WebView request. Any other code is ignored.
    if (requestCode == NATIVE_AUDIO_PERMISSION_REQUEST) {
      // An empty grantResults, which Android delivers when the prompt is interrupted, counts as a
      // refusal.
      boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      nativeSpeechStartPending = false;
      // This time the permission check in startNativeSpeech passes, so the method goes on to
      // create the recognizer.
      if (granted) startNativeSpeech();
      else dispatchNativeSpeech("error", "", "L’accès au microphone a été refusé. Autorisez-le dans les réglages Android ou utilisez la saisie manuelle.");
      return;
    }
    if (requestCode != AUDIO_PERMISSION_REQUEST) return;
    // The field is cleared before answering, so a later result cannot answer the same request a
    // second time.
    PermissionRequest pending = pendingAudioPermissionRequest;
    pendingAudioPermissionRequest = null;
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      grantAudio(pending);
    } else if (pending != null) {
      pending.deny();
    }
  }

  /** Starts the Android speech recognizer requested by the WebView page. */
  private void startNativeSpeech() {
    // Without the microphone permission, the start is deferred. The prompt is shown, and
    // onRequestPermissionsResult calls this method again on grant.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      nativeSpeechStartPending = true;
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, NATIVE_AUDIO_PERMISSION_REQUEST);
      return;
    }
    // With no recognition service on the device, the page gets an error event and no recognizer is
    // created.
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      dispatchNativeSpeech("error", "", "La dictée vocale n’est pas disponible sur cet appareil. Vous pouvez saisir ou coller la transcription.");
      return;
    }
    // Tears down any running session first, so repeated start calls keep only the newest
    // recognizer.
    stopNativeSpeech();
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
    speechRecognizer.setRecognitionListener(new RecognitionListener() {
      // Ready and beginning-of-speech both send 'started', so the page can get that event twice in
      // one session.
      @Override public void onReadyForSpeech(Bundle params) { dispatchNativeSpeech("started", "", ""); }
      @Override public void onBeginningOfSpeech() { dispatchNativeSpeech("started", "", ""); }
      @Override public void onRmsChanged(float rmsdB) {}
      @Override public void onBufferReceived(byte[] buffer) {}
      @Override public void onEndOfSpeech() {}
      // ERROR_NO_MATCH and ERROR_INSUFFICIENT_PERMISSIONS get their own messages, and every other
      // code gets a generic one. The recognizer is then released. On this path the page receives
      // 'error' but no 'ended'.
      @Override public void onError(int error) {
        String message = error == SpeechRecognizer.ERROR_NO_MATCH
            ? "Aucune parole reconnue. Parlez plus près du microphone et recommencez."
            : error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
              ? "L’accès au microphone est nécessaire pour la dictée vocale."
              : "La dictée s’est arrêtée. Vérifiez le microphone puis recommencez.";
        dispatchNativeSpeech("error", "", message);
        stopNativeSpeech();
      }
      // Only the first hypothesis is used. A missing or blank result sends no 'result' event, but
      // 'ended' is always sent and the recognizer released. A session therefore ends with at most
      // one final result.
      @Override public void onResults(Bundle results) {
        ArrayList<String> values = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String value = values == null || values.isEmpty() ? "" : values.get(0);
        if (!value.isBlank()) dispatchNativeSpeech("result", value, "");
        dispatchNativeSpeech("ended", "", "");
        stopNativeSpeech();
      }
      // Partial hypotheses are sent as 'partial' events while the session keeps running. Blank
      // ones are skipped.
      @Override public void onPartialResults(Bundle partialResults) {
        ArrayList<String> values = partialResults == null ? null : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String value = values == null || values.isEmpty() ? "" : values.get(0);
        if (!value.isBlank()) dispatchNativeSpeech("partial", value, "");
      }
      @Override public void onEvent(int eventType, Bundle params) {}
    });
    // Asks for French free-form recognition with partial results and a single hypothesis, which
    // matches the listeners above that read only index 0.
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "fr-FR");
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    // startListening can throw at runtime. The page then gets an error event and the recognizer
    // created above is destroyed.
    try {
      speechRecognizer.startListening(intent);
    } catch (RuntimeException exception) {
      dispatchNativeSpeech("error", "", "Impossible de démarrer la dictée. Utilisez la saisie manuelle.");
      stopNativeSpeech();
    }
  }

  /**
   * Returns at once when no recognizer exists, so calling it twice is harmless. A runtime
   * exception from cancel is swallowed so that destroy and the null assignment still run.
   */
  private void stopNativeSpeech() {
    if (speechRecognizer == null) return;
    try { speechRecognizer.cancel(); } catch (RuntimeException ignored) {}
    speechRecognizer.destroy();
    speechRecognizer = null;
  }

  /**
   * Sends an event to the page as a window CustomEvent named sgirm-native-speech. Each field goes
   * through JSONObject.quote, so quotes, backslashes and line breaks in recognized text stay
   * inside a valid JavaScript string, and a null value or message becomes an empty string. For
   * example, type result with value Bonjour gives detail
   * {type:"result",value:"Bonjour",message:""}.
   */
  private void dispatchNativeSpeech(String type, String value, String message) {
    if (webView == null) return;
    String detail = "{type:" + JSONObject.quote(type)
        + ",value:" + JSONObject.quote(value == null ? "" : value)
        + ",message:" + JSONObject.quote(message == null ? "" : message) + "}";
    // Posting through the WebView makes evaluateJavascript run on the UI thread, whichever thread
    // called dispatchNativeSpeech.
    webView.post(() -> webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('sgirm-native-speech',{detail:" + detail + "}));",
        null
    ));
  }

  /**
   * Watches networks that have the internet capability. Each time one becomes available, the page
   * is asked to flush its queue. The callback stays registered with the system until onDestroy
   * unregisters it.
   */
  private void registerConnectivityMonitoring() {
    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // If the service is missing, both fields stay null. hasValidatedInternet then reports offline,
    // and onDestroy skips unregistering.
    if (connectivityManager == null) return;
    NetworkRequest request = new NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build();
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) { requestOfflineFlush(); }
    };
    connectivityManager.registerNetworkCallback(request, networkCallback);
  }

  /** Asks the page's offline queue to replay pending writes; the replay runs in JavaScript. */
  private void requestOfflineFlush() {
    // Network callbacks arrive off the UI thread. postDelayed moves the call there and waits 500
    // ms first. The guard in the snippet does nothing when the page has no offline queue. flush
    // replays only the active account's records, in stored order. It acknowledges successes, marks
    // records rejected with other statuses as failed and moves on, and stops at the first 401,
    // 403, 419, 429, 5xx or network error.
    if (webView == null) return;
    webView.postDelayed(
      () -> webView.evaluateJavascript("window.SGIRMOfflineQueue && window.SGIRMOfflineQueue.flush();", null),
      500
    );
  }

  /** Asks for confirmation before downloading the update through the Android download manager. */
  private void showUpdateDialog(String url, String versionName) {
    // The URL is checked here and again in enqueueApkDownload. A rejected link never shows the
    // dialog, and the download path rechecks it on its own.
    if (!isAllowedUpdateUrl(url)) {
      Toast.makeText(this, "Lien de mise à jour refusé pour votre sécurité.", Toast.LENGTH_LONG).show();
      return;
    }
    // A null or blank version name is replaced by a generic label in the message.
    String label = versionName == null || versionName.isBlank() ? "nouvelle version" : versionName;
    new AlertDialog.Builder(this)
        .setTitle("Mise à jour SGIRM disponible")
        .setMessage("La version " + label + " est disponible. Télécharger maintenant ?")
        .setNegativeButton("Plus tard", null)
        .setPositiveButton("Télécharger", (dialog, which) -> enqueueApkDownload(url))
        .show();
  }

  /** Only APK files in the fixed HTTPS downloads directory may use Android downloads. */
  private boolean isAllowedUpdateUrl(String url) {
    // Accepts only https URLs on the two application hosts whose path is a single file directly
    // under /veille-sanitaire/downloads/ ending in .apk, named with letters, digits, dot,
    // underscore or hyphen. For example, /veille-sanitaire/downloads/app-2.apk passes.
    // /veille-sanitaire/downloads/sub/app.apk fails because the slash is outside the character
    // class, and matches must cover the whole path. A query string is not examined. A null scheme
    // or host fails the comparisons.
    try {
      Uri parsed = Uri.parse(url);
      String host = parsed.getHost();
      String path = parsed.getPath();
      return "https".equalsIgnoreCase(parsed.getScheme())
          && ("www.portal.example".equalsIgnoreCase(host) || "portal.example".equalsIgnoreCase(host))
          && path != null
          && path.matches("/veille-sanitaire/downloads/[A-Za-z0-9._-]+\\.apk");
    } catch (RuntimeException exception) {
      // Any runtime exception while parsing counts as not allowed.
      return false;
    }
  }

  private void enqueueApkDownload(String url) {
    if (!isAllowedUpdateUrl(url)) {
      Toast.makeText(this, "Lien de mise à jour invalide.", Toast.LENGTH_LONG).show();
      return;
    }
    try {
      Uri source = Uri.parse(url);
      // The saved name is the last path segment with every character outside letters, digits, dot,
      // underscore and hyphen turned into an underscore. Since the validated path already uses
      // only that set, the name normally stays as it is. A fixed name is used when the segment is
      // null or blank.
      String remoteName = source.getLastPathSegment();
      String fileName = remoteName == null || remoteName.isBlank()
          ? "SGIRM-IA-update.apk"
          : remoteName.replaceAll("[^A-Za-z0-9._-]", "_");
      // The completion notification stays visible so the user can open the downloaded file from
      // it. Metered networks are allowed but roaming is not, and the file is saved in the public
      // Downloads folder.
      DownloadManager.Request request = new DownloadManager.Request(source)
          .setTitle("Mise à jour SGIRM")
          .setDescription("Téléchargement de la nouvelle version")
          .setMimeType("application/vnd.android.package-archive")
          .setNotificationVisibility(
              DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
          )
          .setAllowedOverMetered(true)
          .setAllowedOverRoaming(false)
          .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
      DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      // A missing download service is thrown as an exception so it ends in the same failure toast
      // as any enqueue error.
      if (manager == null) {
        throw new IllegalStateException("Gestionnaire de téléchargement indisponible");
      }
      manager.enqueue(request);
      Toast.makeText(
          this,
          "Téléchargement lancé. Ouvrez la notification Android pour installer la mise à jour.",
          Toast.LENGTH_LONG
      ).show();
    } catch (RuntimeException exception) {
      Toast.makeText(this, "Téléchargement impossible. Réessayez avec une connexion stable.", Toast.LENGTH_LONG).show();
    }
  }

  /** Falls back to cached content when no validated network is available. */
  private void loadHome() {
    // The WebView is shown first, so a retry from the error panel removes the panel right away.
    showWebView();
    // Without a validated network, LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are
    // expired, so the home page can open offline. The chosen mode stays in effect for later
    // navigations until the next loadHome.
    webView.getSettings().setCacheMode(
        hasValidatedInternet() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK
    );
    webView.loadUrl(HOME_URL);
  }

  /**
   * Online means the active network has both INTERNET and VALIDATED. A network that is connected
   * but not yet validated, such as one behind a captive portal, counts as offline. A null manager,
   * active network or capabilities object also returns false.
   */
  private boolean hasValidatedInternet() {
    if (connectivityManager == null) return false;
    Network activeNetwork = connectivityManager.getActiveNetwork();
    if (activeNetwork == null) return false;
    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
    return capabilities != null
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  /**
   * Re-adds the WebView only when it is not already a child, which removes the error panel. When
   * it is already present, the view tree is left as it is.
   */
  private void showWebView() {
    if (root.indexOfChild(webView) == -1) {
      root.removeAllViews();
      root.addView(webView);
    }
    webView.setVisibility(View.VISIBLE);
  }

  /**
   * Replaces all root content with a centered title, message and retry button. The WebView leaves
   * the view tree but stays alive in its field. Retry goes through loadHome, which puts it back.
   */
  private void showConnectionError() {
    TextView title = new TextView(this);
    title.setText(getString(R.string.connection_error_title));
    title.setTextColor(Color.rgb(8, 54, 70));
    title.setTextSize(20);
    title.setGravity(Gravity.CENTER);

    TextView message = new TextView(this);
    message.setText(getString(R.string.connection_error_message));
    message.setTextColor(Color.rgb(77, 112, 132));
    message.setTextSize(15);
    message.setGravity(Gravity.CENTER);

    Button retry = new Button(this);
    retry.setText(getString(R.string.retry));
    retry.setTextColor(Color.WHITE);
    retry.setBackgroundColor(Color.rgb(13, 128, 120));
    retry.setOnClickListener(view -> loadHome());

    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    // Padding and margins here are raw pixels, while the setTextSize values above are scaled
    // pixels.
    panel.setPadding(32, 24, 32, 24);
    panel.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    messageParams.topMargin = 12;
    panel.addView(message, messageParams);
    LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    retryParams.topMargin = 24;
    panel.addView(retry, retryParams);

    root.removeAllViews();
    root.addView(panel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER
    ));
  }

  /**
   * Only https on one of the two exact hosts stays in the WebView (returns false). Anything else,
   * such as http on the same host or a mailto link, goes to an ACTION_VIEW intent, and true is
   * returned so the WebView does not load it.
   */
  private boolean handleUrl(Uri uri) {
    String scheme = uri.getScheme();
    String host = uri.getHost();
    boolean inApp = "https".equalsIgnoreCase(scheme)
        && ("portal.example".equalsIgnoreCase(host)
        || "www.portal.example".equalsIgnoreCase(host));
    if (inApp) return false;

    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException ignored) {
      // No app can open this link; it is dropped.
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes are ignored, and so is a result that arrives after the callback was
    // already resolved.
    if (requestCode != FILE_CHOOSER_REQUEST || pendingFileCallback == null) return;
    // parseResult returns null for a result other than RESULT_OK, which the WebView treats as a
    // cancelled choice.
    Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
    pendingFileCallback.onReceiveValue(result);
    // Cleared after use so that neither onDestroy nor the next chooser resolves it again.
    pendingFileCallback = null;
  }

  @Override
  public void onBackPressed() {
    // Back first walks the WebView history, and leaves the activity only when there is no page to
    // go back to.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each return to the foreground asks the page to replay queued writes. The script's flushing
    // flag stops overlapping runs when this coincides with a network callback or its timer.
    requestOfflineFlush();
  }

  @Override
  protected void onDestroy() {
    // Releases in turn the recognizer, the system network callback, any unanswered file chooser
    // (resolved with null) and the WebView.
    stopNativeSpeech();
    if (connectivityManager != null && networkCallback != null) {
      connectivityManager.unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }
    if (pendingFileCallback != null) {
      pendingFileCallback.onReceiveValue(null);
      pendingFileCallback = null;
    }
    if (webView != null) {
      webView.stopLoading();
      webView.destroy();
    }
    super.onDestroy();
  }

  /** Lets the page start and stop the native speech recognizer on the UI thread. */
  private final class SpeechBridge {

    @JavascriptInterface
    public void start() {
      // SpeechRecognizer must be created and used on the main thread, while bridge calls arrive on
      // a background thread.
      runOnUiThread(() -> startNativeSpeech());
    }

    @JavascriptInterface
    public void stop() {
      runOnUiThread(() -> stopNativeSpeech());
    }
  }

  /** Minimal bridge: the page owns the payloads, the native store owns their persistence. */
  private final class OfflineQueueBridge {

    @JavascriptInterface
    public String enqueue(String record) throws Exception {
      return offlineQueueStore.enqueue(record);
    }

    @JavascriptInterface
    public String pending() throws Exception {
      return offlineQueueStore.pending();
    }

    @JavascriptInterface
    public void acknowledge(String id) throws Exception {
      offlineQueueStore.acknowledge(id);
    }

    @JavascriptInterface
    public void markFailed(String id, int status, String message) throws Exception {
      offlineQueueStore.markFailed(id, status, message);
    }

    @JavascriptInterface
    public void markAttempt(String id) throws Exception {
      offlineQueueStore.markAttempt(id);
    }

    @JavascriptInterface
    public String getActiveAccount() {
      return offlineQueueStore.activeAccount();
    }

    @JavascriptInterface
    public void setActiveAccount(String accountId) {
      offlineQueueStore.setActiveAccount(accountId);
    }

    @JavascriptInterface
    public void clearActiveAccount() {
      offlineQueueStore.clearActiveAccount();
    }

    @JavascriptInterface
    public void cacheSession(String sessionJson) throws Exception {
      offlineQueueStore.cacheSession(sessionJson);
    }

    @JavascriptInterface
    public String cachedSession() throws Exception {
      return offlineQueueStore.cachedSession();
    }

    @JavascriptInterface
    public void cacheReference(String referenceJson) throws Exception {
      offlineQueueStore.cacheReference(referenceJson);
    }

    @JavascriptInterface
    public String cachedReference() throws Exception {
      return offlineQueueStore.cachedReference();
    }

    @JavascriptInterface
    public void cacheResponse(String accountId, String url, String responseJson) throws Exception {
      offlineQueueStore.cacheResponse(accountId, url, responseJson);
    }

    @JavascriptInterface
    public String cachedResponse(String accountId, String url) throws Exception {
      return offlineQueueStore.cachedResponse(accountId, url);
    }

    @JavascriptInterface
    public void notify(String message) {
      runOnUiThread(() -> Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show());
    }
  }

  /** Exposes the installed version and the update dialog to the page's update checker. */
  private final class AppUpdateBridge {

    @JavascriptInterface
    public int getVersionCode() {
      // Returns 0 when the package lookup fails. The script then treats 0 as the installed
      // version, so any manifest versionCode above 0 counts as newer.
      try {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException exception) {
        return 0;
      }
    }

    @JavascriptInterface
    public String getVersionName() {
      try {
        String value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        // A null version name reaches the page as an empty string.
        return value == null ? "" : value;
      } catch (PackageManager.NameNotFoundException exception) {
        return "";
      }
    }

    @JavascriptInterface
    public void offerUpdate(String url, String versionName) {
      // The dialog must be built on the UI thread. showUpdateDialog rechecks the URL natively,
      // whatever the script's own check decided.
      runOnUiThread(() -> showUpdateDialog(url, versionName));
    }
  }

  /**
   * Runs before application JavaScript and wraps fetch. Queueable JSON writes that fail for
   * lack of network are stored through the native queue and replayed later with their request
   * id; session, reference and GET responses are cached for offline use.
   */
  private static final String OFFLINE_QUEUE_SCRIPT = """
      (() => {
        if (window.__sgirmNativeOfflineQueueInstalled || window.__sgirmPwaOfflineInstalled || !window.SGIRMNativeQueue) return;
        window.__sgirmNativeOfflineQueueInstalled = true;
        const bridge = window.SGIRMNativeQueue;
        const nativeFetch = window.fetch.bind(window);

        const responseFromPayload = (payload, status = 202) => {
          if (typeof Response === 'function') {
            return new Response(JSON.stringify(payload), {
              status,
              headers: { 'Content-Type': 'application/json' }
            });
          }
          return { ok: status >= 200 && status < 300, status, json: async () => payload };
        };

        const actionFrom = (url) => {
          try { return new URL(url, window.location.href).searchParams.get('action') || ''; }
          catch (_) { return ''; }
        };

        const headersToObject = (headers) => {
          const result = {};
          headers.forEach((value, key) => { result[key] = value; });
          return result;
        };

        const notify = (message) => {
          try { bridge.notify(message); } catch (_) { /* bridge unavailable */ }
        };

        const currentAccount = () => {
          try { return String(bridge.getActiveAccount() || ''); } catch (_) { return ''; }
        };

        let updateReloadScheduled = false;
        const activateWaitingWorker = (registration) => {
          const worker = registration?.waiting;
          if (!worker) return false;
          if (!updateReloadScheduled) {
            updateReloadScheduled = true;
            navigator.serviceWorker.addEventListener('controllerchange', () => window.location.reload(), { once: true });
            window.setTimeout(() => window.location.reload(), 5000);
          }
          worker.postMessage({ type: 'SKIP_WAITING' });
          return true;
        };

        const checkForWebUpdate = async () => {
          if (!navigator.onLine || !('serviceWorker' in navigator)) return false;
          try {
            let registration = await navigator.serviceWorker.getRegistration('./');
            if (!registration) registration = await navigator.serviceWorker.register('sw.js', { scope: './' });
            if (activateWaitingWorker(registration)) return true;
            await registration.update();
            return activateWaitingWorker(registration);
          } catch (_) {
            return false;
          }
        };

        const checkForApkUpdate = async () => {
          const app = window.SGIRMApp;
          if (!app || typeof app.getVersionCode !== 'function' || !navigator.onLine) return null;
          try {
            const manifestUrl = new URL(`mobile-update.json?check=${Date.now()}`, window.location.href);
            const response = await nativeFetch(manifestUrl.toString(), {
              method: 'GET',
              headers: { Accept: 'application/json', 'Cache-Control': 'no-cache' },
              cache: 'no-store'
            });
            const manifest = await response.json().catch(() => null);
            const installedVersionCode = Number(app.getVersionCode() || 0);
            if (!response.ok || !manifest || Number(manifest.versionCode || 0) <= installedVersionCode) return null;
            return manifest;
          } catch (_) {
            return null;
          }
        };

        const offerApkUpdate = (manifest) => {
          const app = window.SGIRMApp;
          const url = String(manifest?.downloadUrl || '');
          const versionName = String(manifest?.versionName || manifest?.versionCode || '');
          if (!app || typeof app.offerUpdate !== 'function') return false;
          let parsedUrl = null;
          try { parsedUrl = new URL(url); } catch (_) { /* invalid update URL */ }
          const allowedPath = parsedUrl
            && parsedUrl.protocol === 'https:'
            && parsedUrl.hostname.toLowerCase() === 'www.portal.example'
            && parsedUrl.pathname.startsWith('/veille-sanitaire/downloads/')
            && parsedUrl.pathname.toLowerCase().endsWith('.apk')
            && !parsedUrl.pathname.slice('/veille-sanitaire/downloads/'.length).includes('/');
          if (!allowedPath) {
            notify('Lien de mise à jour invalide. Contactez l’administrateur.');
            return false;
          }
          try {
            app.offerUpdate(url, versionName);
            return true;
          } catch (_) {
            notify('La demande de mise à jour n’a pas pu être ouverte.');
            return false;
          }
        };

        const refreshReference = async () => {
          if (window.__sgirmReferenceRefreshing) return;
          window.__sgirmReferenceRefreshing = true;
          try {
            const referenceUrl = new URL('api.php?action=reference', window.location.href);
            const referenceResponse = await nativeFetch(referenceUrl.toString(), {
              method: 'GET',
              headers: { Accept: 'application/json', 'Cache-Control': 'no-cache' },
              credentials: 'include',
              cache: 'no-store'
            });
            const referencePayload = await referenceResponse.json().catch(() => ({}));
            if (!referenceResponse.ok || referencePayload.ok === false) {
              throw new Error(referencePayload.message || 'La session doit être actualisée.');
            }
            bridge.cacheReference(JSON.stringify(referencePayload));
          } finally {
            window.__sgirmReferenceRefreshing = false;
          }
        };

        const installSyncButton = () => {
          const form = document.querySelector('#login-form');
          if (!form || document.querySelector('#sgirm-global-sync')) return;
          const button = document.createElement('button');
          button.id = 'sgirm-global-sync';
          button.type = 'button';
          button.className = 'button secondary full';
          button.textContent = 'Synchroniser toutes les données';
          button.setAttribute('aria-label', 'Synchroniser toutes les données');
          button.addEventListener('click', async () => {
            if (!navigator.onLine) {
              notify('Aucune connexion Internet : la synchronisation sera reprise automatiquement.');
              return;
            }
            button.disabled = true;
            button.textContent = 'Vérification en ligne…';
            try {
              if (await checkForWebUpdate()) {
                notify('Mise à jour en ligne détectée. L’interface va se recharger.');
                return;
              }
              const apkUpdate = await checkForApkUpdate();
              if (apkUpdate) offerApkUpdate(apkUpdate);
              if (!currentAccount()) {
                notify('Renseignez vos identifiants puis utilisez ce bouton pour vous connecter et synchroniser.');
                if (typeof form.requestSubmit === 'function') form.requestSubmit();
                return;
              }
              button.textContent = 'Synchronisation en cours…';
              // The reference refresh and the ordered write replay do not
              // depend on each other, so they run in parallel. The queue
              // itself remains ordered to preserve signal -> decision ->
              // transfer dependencies.
              await Promise.all([refreshReference(), flush()]);
              notify('Synchronisation globale terminée : référentiel et données en attente traités.');
            } catch (_) {
              notify('Synchronisation impossible pour le moment. Vérifiez la connexion et réessayez.');
            } finally {
              button.disabled = false;
              button.textContent = 'Synchroniser toutes les données';
            }
          });
          form.parentNode.insertBefore(button, form.nextSibling);
        };

        const flush = async () => {
          if (window.__sgirmQueueFlushing || !navigator.onLine) return;
          window.__sgirmQueueFlushing = true;
          let sent = 0;
          try {
            const account = currentAccount();
            if (!account) return;
            const records = JSON.parse(bridge.pending() || '[]')
              .filter((record) => record.account === account);
            for (const record of records) {
              try {
                bridge.markAttempt(record.id);
                const response = await nativeFetch(record.url, {
                  method: record.method || 'POST',
                  headers: record.headers || {},
                  body: record.body,
                  credentials: 'include'
                });
                const payload = await response.clone().json().catch(() => ({}));
                if (response.ok && payload.ok !== false) {
                  bridge.acknowledge(record.id);
                  sent += 1;
                  continue;
                }
                if ([401, 403, 419].includes(response.status)) {
                  notify('Synchronisation en attente : reconnectez-vous pour transmettre les données en attente.');
                  break;
                }
                if (response.status >= 500 || response.status === 429) break;
                bridge.markFailed(record.id, response.status, payload.message || 'La donnée doit être vérifiée avant synchronisation.');
                notify('Une donnée hors connexion nécessite une vérification avant synchronisation.');
              } catch (_) {
                break;
              }
            }
            if (sent > 0) notify(`${sent} donnée(s) hors connexion synchronisée(s).`);
          } catch (_) {
            // The queue remains encrypted and intact for the next retry.
          } finally {
            window.__sgirmQueueFlushing = false;
          }
        };

        const cacheReference = async (action, response) => {
          if (action !== 'reference' || !response || !response.ok) return;
          const payload = await response.clone().json().catch(() => ({}));
          if (payload.ok !== false) {
            try { bridge.cacheReference(JSON.stringify(payload)); } catch (_) { /* bridge unavailable */ }
          }
        };

        const cacheGetResponse = async (request, response) => {
          if (request.method.toUpperCase() !== 'GET' || !response || !response.ok) return;
          const contentType = (response.headers.get('content-type') || '').toLowerCase();
          if (!contentType.includes('application/json')) return;
          const payload = await response.clone().json().catch(() => null);
          if (!payload || payload.ok === false || !currentAccount()) return;
          try {
            bridge.cacheResponse(currentAccount(), request.url, JSON.stringify(payload));
            if (actionFrom(request.url) === 'reference') bridge.cacheReference(JSON.stringify(payload));
          } catch (_) { /* cache unavailable */ }
        };

        const updateIdentity = async (action, response) => {
          if (!response || !response.ok || !['login', 'session'].includes(action)) return;
          const payload = await response.clone().json().catch(() => ({}));
          if (payload.user && payload.user.id !== undefined) {
            try {
              bridge.setActiveAccount(String(payload.user.id));
              bridge.cacheSession(JSON.stringify(payload));
            } catch (_) { /* bridge unavailable */ }
            window.setTimeout(flush, 250);
          }
        };

        window.fetch = async (input, init) => {
          const request = new Request(input, init);
          const action = actionFrom(request.url);
          const contentType = (request.headers.get('content-type') || '').toLowerCase();
          const method = request.method.toUpperCase();
          const irreversible = method === 'DELETE'
            || ['data_reset', 'reference_sync_canonical'].includes(action);
          const queueable = ['POST', 'PATCH'].includes(method)
            && action !== 'login'
            && action !== 'logout'
            && !irreversible
            && contentType.includes('application/json');

          if (!queueable) {
            try {
              const response = await nativeFetch(input, init);
              if (action === 'logout' && response.ok) {
                try { bridge.clearActiveAccount(); } catch (_) { /* bridge unavailable */ }
              }
              await cacheGetResponse(request, response);
              await cacheReference(action, response);
              await updateIdentity(action, response);
              return response;
            } catch (error) {
              if (!(error instanceof TypeError) && navigator.onLine) throw error;
              if (action === 'session') {
                try {
                  const cachedSession = bridge.cachedSession();
                  if (cachedSession) return responseFromPayload(JSON.parse(cachedSession), 200);
                } catch (_) { /* cache unavailable */ }
              }
              if (action === 'reference') {
                try {
                  const cachedReference = bridge.cachedReference();
                  if (cachedReference) return responseFromPayload(JSON.parse(cachedReference), 200);
                } catch (_) { /* cache unavailable */ }
              }
              if (method === 'GET' && currentAccount()) {
                try {
                  const cachedResponse = bridge.cachedResponse(currentAccount(), request.url);
                  if (cachedResponse) return responseFromPayload(JSON.parse(cachedResponse), 200);
                } catch (_) { /* cache unavailable */ }
              }
              throw error;
            }
          }

          const requestId = window.crypto && window.crypto.randomUUID
            ? window.crypto.randomUUID()
            : `${Date.now()}-${Math.random().toString(16).slice(2)}`;
          const headers = new Headers(request.headers);
          headers.set('X-SGIRM-Request-Id', requestId);
          const requestWithId = new Request(request, { headers });
          try {
            return await nativeFetch(requestWithId.clone());
          } catch (error) {
            if (navigator.onLine && !(error instanceof TypeError)) throw error;
            try {
              const body = await requestWithId.clone().text();
              const id = bridge.enqueue(JSON.stringify({
                url: requestWithId.url,
                method,
                headers: headersToObject(requestWithId.headers),
                body,
                account: currentAccount(),
                request_id: requestId
              }));
              notify('Connexion indisponible : donnée enregistrée sur cet appareil et transmission automatique prévue au retour du réseau.');
              return responseFromPayload({
                ok: true,
                queued: true,
                queue_id: id,
                message: 'Donnée enregistrée hors connexion. Elle sera transmise automatiquement dès le retour du réseau.'
              });
            } catch (_) {
              throw error;
            }
          }
        };

        window.SGIRMOfflineQueue = { flush, checkForWebUpdate, checkForApkUpdate };
        window.addEventListener('online', () => { flush(); installSyncButton(); });
        window.setInterval(flush, 30000);
        if (document.documentElement) {
          new MutationObserver(installSyncButton).observe(document.documentElement, { childList: true, subtree: true });
        }
        document.addEventListener('DOMContentLoaded', installSyncButton, { once: true });
        installSyncButton();
        flush();
        if ('serviceWorker' in navigator) navigator.serviceWorker.register('sw.js', { scope: './' }).catch(() => null);
      })();
      """;
}
