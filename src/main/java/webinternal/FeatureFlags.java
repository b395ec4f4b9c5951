package webinternal;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebViewFeatureInternal;

/** WebView features that androidx.webkit checks against the installed WebView provider. */
public final class FeatureFlags {

    public static final ApiFeature.NoFramework speculativeLoading = WebViewFeatureInternal.SPECULATIVE_LOADING;

    private FeatureFlags() {
    }
}
