package webcompat;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

/** Adds a script that the WebView runs at the start of every document of the allowed origins. */
public final class ScriptInjector {

    private ScriptInjector() {
    }

    public static void addDocumentStartScript(WebView webView, String script, Set<String> allowedOriginRules) {
        WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOriginRules);
    }
}
