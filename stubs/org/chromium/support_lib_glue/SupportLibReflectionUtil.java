/*
 * Stand-in for the WebView renderer's side of androidx.webkit, which a device's WebView package
 * ships and Robolectric lacks. It is no renderer: it offers the one feature MainActivity uses,
 * document-start scripts, and keeps each script with its allowed origin rules for the WebView it
 * was added to, until the script's handler removes it. It runs no script. androidx.webkit finds it
 * through the class loader that the WebView package stand-in (webviewpackage.WebViewPackage) gives.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, Set<String>>> SCRIPTS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** Looked up by androidx.webkit through the WebView class loader. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    // Only document-start scripts are reported as supported, whereas a device's
                    // WebView glue reports every feature it implements.
                    return new String[] {Features.DOCUMENT_START_SCRIPT};
                case "createWebView":
                    return webViewProvider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler webViewProvider(WebView webView) {
        return (proxy, method, args) -> {
            if (!"addDocumentStartJavaScript".equals(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            // Scripts are only recorded here and never injected into pages, unlike a real WebView,
            // which runs them at document start in frames whose origins match the rules.
            String script = (String) args[0];
            synchronized (SCRIPTS) {
                SCRIPTS.computeIfAbsent(webView, key -> new LinkedHashMap<>())
                        .put(script, Set.of((String[]) args[1]));
            }
            // The script handler: its only member, remove, takes the script off this WebView.
            return (InvocationHandler) (handler, removeMethod, none) -> {
                synchronized (SCRIPTS) {
                    SCRIPTS.get(webView).remove(script);
                }
                return null;
            };
        };
    }

    /** The document-start scripts of a WebView, each with its allowed origin rules. */
    public static Map<String, Set<String>> documentStartScripts(WebView webView) {
        synchronized (SCRIPTS) {
            return Map.copyOf(SCRIPTS.getOrDefault(webView, Map.of()));
        }
    }
}
