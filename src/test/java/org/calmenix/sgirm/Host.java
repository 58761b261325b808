/*
 * Gives the tests one way to set up and drive the app under Robolectric. install registers the
 * AndroidKeyStore provider and a WebView factory provider; launch then starts the launcher
 * activity; webView, bridge and call reach into that activity's WebView and its JavaScript
 * interfaces by reflection. install has to run before launch, because the activity's WebView is
 * built while the factory provider that install sets is in place.
 */
package org.calmenix.sgirm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidkeystore.AndroidKeyStoreProvider;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import webviewpackage.WebViewPackage;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device: its keystore, its WebView package, and the launcher that starts the app. */
final class Host {
  private Host() {
  }

  /**
   * Both static fields get the same provider, so Robolectric's ShadowWebView and the framework's
   * WebViewFactory hand out one object, built by WebViewPackage.provider around a deep proxy of
   * WebViewFactoryProvider.
   */
  static void install() {
    AndroidKeyStoreProvider.install();
    WebViewFactoryProvider provider =
        WebViewPackage.provider(ReflectionHelpers.createDeepProxy(WebViewFactoryProvider.class));
    ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", provider);
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
  }

  /** Starts the activity that the manifest's launcher entry names, as the launcher does. */
  static ActivityController<? extends Activity> launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // getLaunchIntentForPackage gives null when the manifest has no launcher entry, and the next
    // line would then throw a NullPointerException.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup runs create, start, postCreate, resume and visible in turn, so the returned controller
    // holds an activity that has already loaded its page.
    return Robolectric.buildActivity(type, intent).setup();
  }

  static WebView webView(Activity activity) {
    // Reads the activity's private field named webView; a launcher activity without that field
    // makes this throw.
    return ReflectionHelpers.getField(activity, "webView");
  }

  /** Calls a bridge method as the page does, by name. */
  static Object call(Object bridge, String name, Object... args) throws Exception {
    // The first declared method with a matching name and argument count wins. Argument types are
    // not compared and inherited methods are not searched, and invoke wraps anything the method
    // throws in an InvocationTargetException.
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Object bridge(Activity activity, String name) {
    // Gives the object registered under that name with addJavascriptInterface, or null when none
    // is.
    return shadowOf(webView(activity)).getJavascriptInterface(name);
  }
}
