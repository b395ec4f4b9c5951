package webinternal;

import androidx.webkit.internal.WebViewGlueCommunicator;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/** The WebView provider's glue, fetched on first use: its converter from framework to compat objects. */
public final class GlueHolder {

    public static final GlueHolder instance = new GlueHolder();

    public final WebkitToCompatConverterBoundaryInterface converter =
            WebViewGlueCommunicator.getFactory().getWebkitToCompatConverter();

    private GlueHolder() {
    }
}
