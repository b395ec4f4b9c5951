/*
 * Lists what the support library asks of the WebView provider factory: a provider for a WebView,
 * the names of the features it supports, its statics, and its converter from framework objects to
 * compat objects.
 */
package widget;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/** The WebView provider factory as the support library sees it. */
public interface FactoryAdapter {

    WebViewProviderBoundaryInterface createWebView(WebView webView);

    String[] getWebViewFeatures();

    StaticsBoundaryInterface getStatics();

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
}
