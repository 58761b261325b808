/*
 * Stand-in for the device's WebView package, which Robolectric lacks. It is no renderer: its
 * provider tells androidx.webkit where the renderer's glue lies (this app's own class loader,
 * which holds the glue stand-in org.chromium.support_lib_glue.SupportLibReflectionUtil), and its
 * statics read a file chooser's result. Every other call goes to the fallback that the host gives,
 * as Robolectric answers it. The host installs the provider; the app's code never names it.
 */
package webviewpackage;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class WebViewPackage {
    private WebViewPackage() {
    }

    public static WebViewFactoryProvider provider(WebViewFactoryProvider fallback) {
        return proxy(WebViewFactoryProvider.class, (method, args) -> {
            switch (method.getName()) {
                case "getWebViewClassLoader":
                    // This returns the app's own class loader, whereas a device's WebView provider
                    // returns the loader of its installed package, which holds the real renderer
                    // glue.
                    return WebViewPackage.class.getClassLoader();
                case "getStatics":
                    return proxy(WebViewFactoryProvider.Statics.class,
                            (staticsMethod, staticsArgs) ->
                                    "parseFileChooserResult".equals(staticsMethod.getName())
                                            ? parseFileChooserResult((int) staticsArgs[0], (Intent) staticsArgs[1])
                                            : staticsMethod.invoke(fallback.getStatics(), staticsArgs));
                default:
                    return method.invoke(fallback, args);
            }
        });
    }

    /** The picked documents, or null when the chooser was cancelled or nothing was picked. */
    private static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        for (int index = 0; clip != null && index < clip.getItemCount(); index++) {
            if (clip.getItemAt(index).getUri() != null) uris.add(clip.getItemAt(index).getUri());
        }
        if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    try {
                        return handler.handle(method, args);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                }));
    }
}
