/*
 * Exercises the native features that the page reaches through the activity: the file chooser,
 * microphone permission for the page, dictation through the SGIRMSpeech bridge, toasts through
 * SGIRMNativeQueue and the update offer through SGIRMApp. setUp installs the host and launches one
 * activity per test, and keeps its controller so that a test can drive the activity to destroy. A
 * permission dialog is answered by taking the activity it started and feeding that activity a
 * result. Work that a bridge posts to the UI thread runs only when the main looper is idled, so
 * every bridge call is followed by an idle before its effect is checked.
 */
package org.calmenix.sgirm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeFeaturesTest {
  /**
   * Kept so that a test can pause, stop and destroy the same activity it launched.
   */
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private WebView webView;

  @Before
  public void setUp() throws Exception {
    Host.install();
    controller = Host.launch();
    activity = controller.get();
    webView = Host.webView(activity);
  }

  /**
   * Only the mode varies between cases. The params give no accept types, no capture and a null
   * createIntent, so the picker intent checked below has to be built by the activity itself.
   */
  private static WebChromeClient.FileChooserParams chooser(int mode) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test
  public void fileChooserOpensDocumentsAndAnswersThePageOnce() {
    List<Uri[]> answers = new ArrayList<>();
    WebChromeClient client = shadowOf(webView).getWebChromeClient();
    // True means a picker was started. answers records every value the page's callback receives,
    // in order.
    assertTrue(client.onShowFileChooser(webView, answers::add,
        chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
    ShadowActivity shadow = shadowOf(activity);
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

    Uri first = Uri.parse("content://docs/1");
    Uri second = Uri.parse("content://docs/2");
    Intent picked = new Intent();
    // The two URIs sit in the clip data and not in the intent's data, so both come back only if
    // the activity reads the clip.
    ClipData clip = ClipData.newRawUri("", first);
    clip.addItem(new ClipData.Item(second));
    picked.setClipData(clip);
    shadow.receiveResult(picker, Activity.RESULT_OK, picked);
    // The result is delivered twice but reaches the page once; the size of 1 shows the callback is
    // dropped after its first answer.
    shadow.receiveResult(picker, Activity.RESULT_OK, picked);
    assertEquals(1, answers.size());
    assertArrayEquals(new Uri[] {first, second}, answers.get(0));

    client.onShowFileChooser(webView, answers::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    picker = shadow.getNextStartedActivityForResult().intent;
    assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    // A cancelled pick answers null, not an empty array.
    shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals(2, answers.size());
    assertNull(answers.get(1));

    // With no picker the page hears null at once; a chooser still open hears null on destroy.
    shadowOf(activity.getApplication()).checkActivities(true);
    // False here while answers still grows by one null.
    assertFalse(client.onShowFileChooser(webView, answers::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
    shadowOf(activity.getApplication()).checkActivities(false);
    client.onShowFileChooser(webView, answers::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    // The last two answers are the null from the failed start (index 2) and the null sent on
    // destroy (index 3).
    controller.pause().stop().destroy();
    assertEquals(Arrays.asList(null, null), answers.subList(2, answers.size()));
  }

  /** A page's request for its origin and resources, answered once. */
  private static final class PageRequest extends PermissionRequest {
    private final Uri origin;
    private final String[] resources;
    /**
     * Null until grant is called; then holds exactly the resources granted.
     */
    String[] granted;
    boolean denied;

    PageRequest(String origin, String... resources) {
      this.origin = Uri.parse(origin);
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  /** Answers the system's permission dialog for the microphone, as its activity does. */
  private void answerMicrophone(boolean allowed) {
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The dialog must ask for RECORD_AUDIO alone; a request that bundled other permissions would
    // fail here.
    String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);
    // The grant goes into the application's permission state as well as into the result, as the
    // system records it, so either check agrees.
    if (allowed) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
            allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    // Runs what the activity posted in reaction to the answer, such as a page event or a grant.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void pageMicrophoneIsGrantedOnlyToPortalAudioOnceAllowed() {
    WebChromeClient client = shadowOf(webView).getWebChromeClient();
    PageRequest otherSite = new PageRequest("https://autre.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    PageRequest camera = new PageRequest("https://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    // A foreign origin asking for audio and the portal asking for video are both denied.
    client.onPermissionRequest(otherSite);
    client.onPermissionRequest(camera);
    assertTrue(otherSite.denied && camera.denied);

    // The www portal origin asking for audio waits for the system dialog and is denied when the
    // user refuses.
    PageRequest refused = new PageRequest("https://www.portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    client.onPermissionRequest(refused);
    answerMicrophone(false);
    assertTrue(refused.denied);

    PageRequest audio = new PageRequest("https://www.portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    client.onPermissionRequest(audio);
    // Nothing is granted until the system dialog is answered.
    assertNull(audio.granted);
    answerMicrophone(true);

    // Exactly audio capture is granted, and deny is never called on the same request.
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, audio.granted);
    assertFalse(audio.denied);
  }

  /** Runs the next posted task, as the page's thread would, and gives what reached the page. */
  private String nextPageEvent() {
    // runOneTask runs a single posted task, so consecutive calls separate events that the
    // recognizer listener posted one at a time.
    shadowOf(Looper.getMainLooper()).runOneTask();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** Calls a bridge method from the page and lets the UI thread run what it posted. */
  private void fromPage(Object bridge, String name) throws Exception {
    Host.call(bridge, name);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void dictationSendsRecognizerEventsToThePage() throws Exception {
    // Runs tasks already due from launch, so they cannot land between a bridge call and its check.
    shadowOf(Looper.getMainLooper()).idle();
    Object speech = Host.bridge(activity, "SGIRMSpeech");
    fromPage(speech, "start");
    // With the microphone refused, the page receives an error event with an empty value.
    answerMicrophone(false);
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("{type:\"error\",value:\"\",message:\"L’accès au microphone a été refusé."));

    fromPage(speech, "start");
    // Allowed, but with no recognition service to resolve, the page hears that dictation is
    // unavailable, so availability is checked after the permission.
    answerMicrophone(true);
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("{type:\"error\",value:\"\",message:\"La dictée vocale n’est pas disponible"));

    // A resolve entry for RecognitionService.SERVICE_INTERFACE makes a recognition service appear
    // installed.
    ResolveInfo service = new ResolveInfo();
    service.serviceInfo = new ServiceInfo();
    service.serviceInfo.packageName = "org.example.voix";
    service.serviceInfo.name = "org.example.voix.Reconnaissance";
    shadowOf(activity.getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    fromPage(speech, "start");
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // The recognizer intent asks for fr-FR.
    assertEquals("fr-FR", shadowOf(recognizer).getLastRecognizerIntent()
        .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Bundle results = new Bundle();
    // The quotes test escaping: the Java literal gives dit "oui", and the page script must carry
    // it as "dit \"oui\"" inside a JavaScript string.
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("dit \"oui\"")));
    shadowOf(recognizer).triggerOnResults(results);
    String result = nextPageEvent();
    // Events are dispatched on window as a sgirm-native-speech CustomEvent. A result is followed
    // by a separate ended event, and the recognizer is destroyed once results arrive.
    assertTrue(result.startsWith("window.dispatchEvent(new CustomEvent('sgirm-native-speech',"));
    assertTrue(result.contains("{type:\"result\",value:\"dit \\\"oui\\\"\",message:\"\"}"));
    assertTrue(nextPageEvent().contains("{type:\"ended\""));
    assertTrue(shadowOf(recognizer).isDestroyed());

    fromPage(speech, "start");
    recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // stop from the page destroys the recognizer that start created.
    fromPage(speech, "stop");
    assertTrue(shadowOf(recognizer).isDestroyed());
  }

  @Test
  public void pageNoticeShowsALongToast() throws Exception {
    // notify shows the page's text as a long toast on the UI thread, hence the idle before
    // checking.
    Host.call(Host.bridge(activity, "SGIRMNativeQueue"), "notify", "Donnée enregistrée");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Donnée enregistrée", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  @Test
  public void updateIsOfferedOnlyFromTheDownloadsFolder() throws Exception {
    Object app = Host.bridge(activity, "SGIRMApp");
    // For the app under test, the bridge reports version code 1 and version name 1.0.
    assertEquals(1, Host.call(app, "getVersionCode"));
    assertEquals("1.0", Host.call(app, "getVersionName"));

    // A portal URL outside the downloads folder is refused with a toast and no dialog.
    Host.call(app, "offerUpdate", "https://www.portal.example/veille-sanitaire/sgirm-2.apk", "2.0");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Lien de mise à jour refusé pour votre sécurité.", ShadowToast.getTextOfLatestToast());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    String apk = "https://www.portal.example/veille-sanitaire/downloads/sgirm-2.apk";
    Host.call(app, "offerUpdate", apk, "2.0");
    shadowOf(Looper.getMainLooper()).idle();
    // An APK under downloads/ opens a confirmation dialog. Its positive button enqueues exactly
    // one DownloadManager request for that URL, then shows a toast.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DownloadManager downloads = activity.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertEquals(Uri.parse(apk), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Téléchargement lancé."));
  }
}
