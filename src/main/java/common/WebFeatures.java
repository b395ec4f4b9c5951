package common;

import androidx.webkit.WebViewFeature;

/** Asks androidx.webkit whether the installed WebView supports a feature. */
public final class WebFeatures {

    private WebFeatures() {
    }

    public static boolean isSupported(String feature) {
        return WebViewFeature.isFeatureSupported(feature);
    }
}
