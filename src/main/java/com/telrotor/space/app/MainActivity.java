package com.telrotor.space.app;

import base.BaseActivity;

import webkit.BoundaryReflection;

import common.InsetsHandler;
import common.WebFeatures;

import compat.NotificationAccess;
import compat.NotificationHelper;
import compat.PermissionRequester;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import storage.PrefsHelper;

import views.ViewInsetsRequester;
import views.ViewInsetsSetter;

import webcompat.ScriptInjector;

import webinternal.FeatureFlags;
import webinternal.GlueHolder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * The WebView, refresh layout, offline view and bottom bar are looked up in onCreate and are
     * null before it runs.
     */
    public WebView webView;
    public SwipeRefreshLayout refreshLayout;
    public View offlineView;
    public View bottomBar;

    /**
     * Reference of the payment in flight; restored from the saved bundle, then from the "tx_ref"
     * preference, and used in onActivityResult when the UPI app returns none.
     */
    public String pendingTxnRef = "";
    /**
     * Both set by the WebViewClient: false and the new URL on page start, true and the final URL
     * on page finish.
     */
    public boolean pageFinished = false;
    public String currentUrl = "";

    /**
     * Scheme prefixes are matched on the lowercased URL, and the chat web hosts by substring, so
     * an https link containing "wa.me/" also counts as external; null gives false.
     */
    public static boolean isExternalScheme(MainActivity activity, String url) {
        if (url == null) {
            return false;
        }
        String lowerUrl = url.toLowerCase();
        return lowerUrl.startsWith("whatsapp://") || lowerUrl.startsWith("tel:") || lowerUrl.startsWith("mailto:") || lowerUrl.contains("wa.me/") || lowerUrl.contains("api.whatsapp.com/");
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; when none is installed the exception
     * becomes a toast and nothing else happens.
     */
    public static void openExternalLink(MainActivity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app found to open this link.", Toast.LENGTH_LONG).show();
        }
    }

    // Makes a value safe to place inside a single-quoted JavaScript string literal.
    public static String escapeJsString(String str) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; for example a'b becomes a\'b, and null becomes an empty string.
        return str == null ? "" : str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Posts the result to the UI thread, so callers on the JavaScript bridge thread or in catch
     * blocks may call it directly.
     */
    public final void reportPaymentResult(String status, String message, String txnId, String txnRef, String approvalRefNo, String responseCode) {
        runOnUiThread(new TransactionResultRunnable(this, status, message, txnId, txnRef, approvalRefNo, responseCode));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001, the UPI chooser launched from this activity, is handled.
        if (requestCode != 1001) {
            return;
        }
        HashMap<String, String> resultMap = new HashMap<>();
        if (data != null) {
            // Both "response" and "Response" extras are tried, since UPI apps differ in key case.
            String responseString = data.getStringExtra("response");
            if (responseString == null || responseString.isEmpty()) {
                responseString = data.getStringExtra("Response");
            }
            if (responseString != null && !responseString.isEmpty()) {
                resultMap.put("raw", responseString);
                HashMap<String, String> responseMap = new HashMap<>();
                // The reply is query-string text; for example "txnId=A1&Status=Success&txnRef=T9"
                // yields txnId A1, Status Success and txnRef T9, with keys matched
                // case-insensitively and values URL-decoded.
                String[] pairs = responseString.split("&");
                for (String pair : pairs) {
                    // The limit of 2 keeps any '=' inside a value; pairs with no '=' are dropped.
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) {
                        String key = kv[0].toLowerCase().trim();
                        String value = Uri.decode(kv[1].trim());
                        switch (key) {
                            case "approvalrefno":
                                responseMap.put("approvalRefNo", value);
                                break;
                            case "status":
                                responseMap.put("Status", value);
                                break;
                            case "txnref":
                                responseMap.put("txnRef", value);
                                break;
                            case "txnid":
                                responseMap.put("txnId", value);
                                break;
                            case "responsecode":
                                responseMap.put("responseCode", value);
                                break;
                            default:
                                break;
                        }
                    }
                }
                resultMap.putAll(responseMap);
            } else {
                // Without a response string, single extras are read instead; "ApprovalRefNo" and
                // "approvalRefNo" both land on approvalRefNo, the later one in this array winning.
                String[] fields = {"txnId", "txnRef", "responseCode", "Status", "ApprovalRefNo", "approvalRefNo"};
                for (String field : fields) {
                    String value = data.getStringExtra(field);
                    if (value != null) {
                        if (field.equalsIgnoreCase("approvalRefNo")) {
                            resultMap.put("approvalRefNo", value);
                        } else if (field.equalsIgnoreCase("status")) {
                            resultMap.put("Status", value);
                        } else {
                            resultMap.put(field, value);
                        }
                    }
                }
            }
        }
        String raw = resultMap.get("raw");
        String txnId = resultMap.get("txnId");
        String txnRef = resultMap.get("txnRef");
        String responseCode = resultMap.get("responseCode");
        String approvalRefNo = resultMap.get("approvalRefNo");
        String tStatus = resultMap.get("Status");
        // The reference falls back from the reply, to pendingTxnRef, to the stored "tx_ref"
        // preference, and may still end up empty.
        if (txnRef == null || txnRef.isEmpty()) {
            txnRef = pendingTxnRef;
        }
        if (txnRef == null || txnRef.isEmpty()) {
            txnRef = getApplicationContext().getSharedPreferences("tx_sync_prefs", Context.MODE_PRIVATE).getString("tx_ref", "");
        }
        // A status containing SUCCESS maps to SUCCESS, one containing SUBMIT or PENDING maps to
        // PENDING, and any other status text stays FAILURE.
        String reportStatus = "FAILURE";
        if (tStatus != null && !tStatus.isEmpty()) {
            String upperCase = tStatus.toUpperCase();
            if (upperCase.contains("SUCCESS")) {
                reportStatus = "SUCCESS";
            } else if (upperCase.contains("SUBMIT") || upperCase.contains("PENDING")) {
                reportStatus = "PENDING";
            }
        } else if (resultCode == RESULT_CANCELED || (resultCode == RESULT_OK && (raw == null || raw.trim().isEmpty()))) {
            reportStatus = "CANCELLED";
        }
        // Nulls are replaced by empty strings, so reportPaymentResult always gets non-null
        // arguments except txnRef when every fallback was empty.
        reportPaymentResult(reportStatus, raw != null ? raw : "", txnId != null ? txnId : "", txnRef,
                approvalRefNo != null ? approvalRefNo : "", responseCode != null ? responseCode : "");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        refreshLayout = findViewById(R.id.swipe_refresh);
        offlineView = findViewById(R.id.layout_offline);
        bottomBar = findViewById(R.id.layout_bottom_bar);
        Button payBtn = findViewById(R.id.native_pay_btn);
        // The saved bundle wins over the preference, which is read only when the bundle gave
        // nothing.
        if (savedInstanceState != null) {
            pendingTxnRef = savedInstanceState.getString("state_pending_txn_ref", "");
        }
        if (pendingTxnRef == null || pendingTxnRef.isEmpty()) {
            pendingTxnRef = getApplicationContext().getSharedPreferences("tx_sync_prefs", Context.MODE_PRIVATE).getString("tx_ref", "");
        }

        // Apply window insets to the bottom bar
        ViewInsetsSetter.setListener(bottomBar, new InsetsHandler(14));
        ViewInsetsRequester.requestApply(bottomBar);
        // JavaScript, DOM storage, wide viewport and multiple windows are needed by the page and
        // by onCreateWindow below, which only fires when multiple windows are supported.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // The scripts are added only when the WebView supports document-start scripts; with origin
        // rule "*" they run in every page and frame.
        if (WebFeatures.isSupported("DOCUMENT_START_SCRIPT")) {
            Set<String> allowedOriginRules = Collections.singleton("*");
            // Wraps startViewTransition so a throw still runs the update callback and returns
            // resolved promises, and so rejections of the transition's promises are caught instead
            // of surfacing.
            String viewTransitionScript =
                "(function(){if (typeof document.startViewTransition !== 'function') return;" +
                "var original = document.startViewTransition.bind(document);" +
                "document.startViewTransition = function(callback) {" +
                "  var transition;" +
                "  try { transition = original(callback); }" +
                "  catch (e) {" +
                "    if (typeof callback === 'function') { try { callback(); } catch (e2) {} }" +
                "    var resolved = Promise.resolve();" +
                "    return { ready: resolved, finished: resolved, updateCallbackDone: resolved, skipTransition: function(){} };" +
                "  }" +
                "  var noop = function() {};" +
                "  if (transition && transition.ready) transition.ready.catch(noop);" +
                "  if (transition && transition.finished) transition.finished.catch(noop);" +
                "  if (transition && transition.updateCallbackDone) transition.updateCallbackDone.catch(noop);" +
                "  return transition;" +
                "};" +
                "})();";
            ScriptInjector.addDocumentStartScript(webView, viewTransitionScript, allowedOriginRules);
            // Intercepts POST form submits in the capture phase and passes the resolved action URL
            // and urlencoded body, including the submitter's value, to the form bridge; other
            // methods, other enctypes, or a missing bridge let the browser submit normally.
            String formScript =
                "(function(){" +
                "document.addEventListener('submit', function(e){" +
                "  var form = e.target;" +
                "  if (!(form instanceof HTMLFormElement)) return;" +
                "  if ((form.getAttribute('method') || 'get').toLowerCase() !== 'post') return;" +
                "  var enctype = (form.getAttribute('enctype') || '').toLowerCase();" +
                "  if (enctype && enctype !== 'application/x-www-form-urlencoded') return;" +
                "  if (typeof TelroTorFormBridge === 'undefined') return;" +
                "  e.preventDefault();" +
                "  var params = new URLSearchParams(new FormData(form, e.submitter || undefined));" +
                "  var url = new URL(form.getAttribute('action') || location.href, location.href).toString();" +
                "  TelroTorFormBridge.submitForm(url, params.toString());" +
                "}, true);" +
                "})();";
            ScriptInjector.addDocumentStartScript(webView, formScript, allowedOriginRules);
        }
        // The interfaces are added whether or not the scripts were installed, which is why the
        // form script checks that TelroTorFormBridge exists.
        webView.addJavascriptInterface(new FormSubmitBridge(), "TelroTorFormBridge");
        webView.addJavascriptInterface(new AndroidUPIBridge(), "AndroidUPI");
        if (WebFeatures.isSupported("SPECULATIVE_LOADING_STATUS")) {
            // Turn speculative loading off through the WebView support boundary
            WebSettings settings = webView.getSettings();
            // If the feature flag disagrees with the feature check above, onCreate stops here with
            // an UnsupportedOperationException.
            if (!FeatureFlags.speculativeLoading.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            BoundaryReflection.castTo(WebSettingsBoundaryInterface.class, GlueHolder.instance.converter.convertSettings(settings))
                    .setSpeculativeLoadingStatus(WebSettingsCompat.SPECULATIVE_LOADING_DISABLED);
        }
        String ua = webView.getSettings().getUserAgentString();
        // Removing the "; wv" token makes the user agent read like the plain browser's.
        webView.getSettings().setUserAgentString(ua.replace("; wv", ""));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinished = true;
                currentUrl = url != null ? url : "";
                refreshLayout.setRefreshing(false);
                // The messaging token is fetched after each page finishes and handled by
                // UrlResultCallback with mode 3.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new UrlResultCallback(MainActivity.this, 3));
                // On deposit pages, a stored server result or pending transaction data is handed
                // to a BackgroundTask 180 ms later.
                if (currentUrl != null && currentUrl.contains("/deposit")) {
                    String cachedRemoteSync = getApplicationContext().getSharedPreferences("tx_sync_prefs", Context.MODE_PRIVATE).getString("server_result_json", "");
                    String pendingTxData = PrefsHelper.getPrefs(MainActivity.this).getString("tx_data_json", "");
                    if ((cachedRemoteSync != null && !cachedRemoteSync.isEmpty()) || (pendingTxData != null && !pendingTxData.isEmpty())) {
                        webView.postDelayed(new BackgroundTask(MainActivity.this, cachedRemoteSync, pendingTxData, 1), 180L);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageFinished = false;
                currentUrl = url != null ? url : "";
                refreshLayout.setRefreshing(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlStr = request.getUrl().toString();
                // UPI links never reach the WebView: every path in this branch returns true.
                if (urlStr.startsWith("upi://")) {
                    try {
                        Uri upiUri = Uri.parse(urlStr);
                        String tr = upiUri.getQueryParameter("tr");
                        // An empty or missing "tr" parameter keeps the previous pendingTxnRef.
                        if (tr != null && !tr.isEmpty()) {
                            pendingTxnRef = tr;
                        }
                        String am = upiUri.getQueryParameter("am");
                        String cookies = CookieManager.getInstance().getCookie("https://app.portal.example");
                        // The return URL defaults to the deposit page and is replaced by the
                        // current page when that is an http or https address.
                        String returnUrl = "https://app.portal.example/deposit";
                        if (webView != null && webView.getUrl() != null && webView.getUrl().startsWith("http")) {
                            returnUrl = webView.getUrl();
                        }
                        PrefsHelper.savePending(MainActivity.this, pendingTxnRef, am != null ? am : "", cookies, returnUrl);
                        Intent upiIntent = new Intent(Intent.ACTION_VIEW, upiUri);
                        Intent chooser = Intent.createChooser(upiIntent, "Pay with UPI");
                        // The bare UPI intent is resolved, not the chooser, so the check reflects
                        // whether any UPI app is installed.
                        if (upiIntent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(chooser, 1001);
                        } else {
                            Toast.makeText(MainActivity.this, "No UPI app found on device.", Toast.LENGTH_SHORT).show();
                            reportPaymentResult("FAILURE", "No UPI app found", "", pendingTxnRef, "", "NO_APP");
                        }
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Failed to launch UPI app", Toast.LENGTH_SHORT).show();
                        reportPaymentResult("FAILURE", "Error: " + e.getMessage(), "", pendingTxnRef, "", "ERROR");
                    }
                    return true;
                }
                if (MainActivity.isExternalScheme(MainActivity.this, urlStr)) {
                    MainActivity.openExternalLink(MainActivity.this, urlStr);
                    return true;
                } else if (request.isForMainFrame() && request.hasGesture() && "GET".equalsIgnoreCase(request.getMethod())) {
                    view.loadUrl(urlStr);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit test gives the URL of the link that was touched; when it is known no new
                // window is created and false is returned.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result != null ? result.getExtra() : null;
                if (data != null) {
                    if (MainActivity.isExternalScheme(MainActivity.this, data)) {
                        MainActivity.openExternalLink(MainActivity.this, data);
                    } else {
                        view.loadUrl(data);
                    }
                    return false;
                }
                // No link target known yet: hand out a throwaway WebView and load its navigation in the main one
                WebView popupWebView = new WebView(view.getContext());
                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
                        if (MainActivity.isExternalScheme(MainActivity.this, url)) {
                            MainActivity.openExternalLink(MainActivity.this, url);
                        } else {
                            view.loadUrl(url);
                        }
                        // Its one navigation is handed on: let the throwaway WebView go
                        view.post(popupView::destroy);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
                // Sending the message delivers popupWebView to the WebView, which then navigates
                // it and triggers the client above.
                resultMsg.sendToTarget();
                return true;
            }
        });
        // Downloads go to DownloadStartListener; pull-to-refresh goes to UrlResultCallback with
        // mode 1.
        webView.setDownloadListener(new DownloadStartListener(this));
        refreshLayout.setOnRefreshListener(new UrlResultCallback(this, 1));
        getBackDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    // Step back to the previous history entry, so that history shrinks and back can leave
                    webView.goBack();
                    return;
                }
                // With no history left, this callback disables itself and dispatches again so the
                // next handler, or the default finish, runs.
                setEnabled(false);
                getBackDispatcher().onBackPressed();
            }
        });
        // On Android 13 and later the notification permission is requested only when notifications
        // are currently disabled, with request code 101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationAccess.areEnabled(new NotificationHelper(this).manager)) {
            PermissionRequester.request(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
        payBtn.setOnClickListener(new ActivityClickListener(this));
        // A pending transaction from an earlier run is handed to a BackgroundTask on a single
        // worker thread, whose result goes to UrlResultCallback with mode 0.
        String pendingJson = PrefsHelper.getPrefs(this).getString("tx_data_json", "");
        if (pendingJson != null && !pendingJson.isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new BackgroundTask(getApplicationContext(), pendingJson, new UrlResultCallback(this, 0), 3));
            // shutdown lets the submitted task finish and then frees the thread.
            executor.shutdown();
        }
        // A notification link wins; otherwise pending sync state loads the stored return URL, then
        // a saved URL, then the home page.
        if (!handleNotificationIntent(getIntent())) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("tx_sync_prefs", Context.MODE_PRIVATE);
            boolean isSyncing = prefs.getBoolean("in_progress", false);
            boolean hasPendingTx = !prefs.getString("tx_data_json", "").isEmpty();
            boolean hasServerResult = !prefs.getString("server_result_json", "").isEmpty();
            if (isSyncing || hasPendingTx || hasServerResult) {
                String returnUrl = PrefsHelper.getPrefs(this).getString("return_url", "https://app.portal.example/deposit");
                loadUrlIfOnline(returnUrl);
            } else if (savedInstanceState != null) {
                String savedUrl = savedInstanceState.getString("last_loaded_url", "");
                if (savedUrl != null && !savedUrl.isEmpty() && !savedUrl.equals("about:blank")) {
                    loadUrlIfOnline(savedUrl);
                } else {
                    loadInitialPage();
                }
            } else {
                loadInitialPage();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see this one.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Flushing writes cookies to storage, so a session survives if the process is killed while
        // paused.
        CookieManager.getInstance().flush();
        webView.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first permission of request 100 reloads the page.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            webView.reload();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The reference is saved so onCreate can restore it if the process dies while the UPI app
        // is open.
        outState.putString("state_pending_txn_ref", pendingTxnRef != null ? pendingTxnRef : "");
        String urlToSave = currentUrl;
        // The live WebView URL is preferred over currentUrl, and blank or about:blank URLs are not
        // saved, so restoring falls back to the home page.
        if (webView != null && webView.getUrl() != null && !webView.getUrl().isEmpty()) {
            urlToSave = webView.getUrl();
        }
        if (urlToSave != null && !urlToSave.isEmpty() && !urlToSave.equals("about:blank")) {
            outState.putString("last_loaded_url", urlToSave);
        }
    }

    public final void deliverPaymentResult(String remoteResultJson, String txResultJson) {
        // The remote result is spliced in as a JavaScript expression, so it must be JSON text; a
        // page without handleNativeSyncResult reloads instead.
        if (remoteResultJson != null && !remoteResultJson.isEmpty()) {
            String js = "try { " + " if (typeof window.handleNativeSyncResult === 'function') {" + "    window.handleNativeSyncResult(" + remoteResultJson + ");" + "  } else {" + "    window.location.reload();" + "  }" + "} catch (e) { console.error('Sync callback error:', e); }";
            webView.evaluateJavascript(js, null);
            // Pending data is cleared once the script is queued; its outcome is not awaited.
            PrefsHelper.clearPending(this);
            return;
        }
        // Reached only when there is no remote result; a transaction JSON that fails to parse is
        // logged and its pending data kept.
        if (txResultJson != null && !txResultJson.isEmpty()) {
            try {
                JSONObject json = new JSONObject(txResultJson);
                sendUpiCallback(txResultJson, json.optString("transactionId", ""), json.optString("transactionRefId", ""), json.optString("responseCode", ""), json.optString("status", ""));
                PrefsHelper.clearPending(this);
            } catch (Exception e) {
                Log.e("MainActivity", "Error delivering raw tx result: " + e.getMessage());
            }
        }
    }

    public final void sendUpiCallback(String resultJson, String txnId, String txnRefId, String responseCode, String status) {
        // The result JSON is passed whole to handleUPIResponse and its four fields as escaped
        // single-quoted strings to PaymentBridge.onUpiResult; both run when both exist.
        String js = "try { " + " if (typeof window.handleUPIResponse === 'function') {" + "    window.handleUPIResponse(" + resultJson + ");" + "  }" + "  if (window.PaymentBridge && typeof window.PaymentBridge.onUpiResult === 'function') {" + "    window.PaymentBridge.onUpiResult('" + escapeJsString(txnId) + "', '" + escapeJsString(txnRefId) + "', '" + escapeJsString(responseCode) + "', '" + escapeJsString(status) + "');" + "  }" + "} catch (e) { console.error('UPI callback error:', e); }";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Exposed to pages as "AndroidUPI"; its methods are called on the WebView's JavaScript thread,
     * not the UI thread.
     */
    public class AndroidUPIBridge {
        @JavascriptInterface
        public void initiateUPIPayment(String vpa, String name, String amount, String note, String txnRef) {
            // WebView access, preference writes and activity start run on the UI thread.
            runOnUiThread(() -> {
                try {
                    pendingTxnRef = txnRef != null ? txnRef : "";
                    String cookies = CookieManager.getInstance().getCookie("https://app.portal.example");
                    String returnUrl = "https://app.portal.example/deposit";
                    if (webView != null && webView.getUrl() != null && webView.getUrl().startsWith("http")) {
                        returnUrl = webView.getUrl();
                    }
                    PrefsHelper.savePending(MainActivity.this, pendingTxnRef, amount != null ? amount : "", cookies, returnUrl);
                    Uri upiUri = new Uri.Builder().scheme("upi").authority("pay").appendQueryParameter("pa", vpa).appendQueryParameter("pn", name).appendQueryParameter("am", amount).appendQueryParameter("cu", "INR").appendQueryParameter("tn", note).appendQueryParameter("tr", txnRef).build();
                    Intent upiIntent = new Intent(Intent.ACTION_VIEW, upiUri);
                    Intent chooser = Intent.createChooser(upiIntent, "Pay with UPI");
                    if (upiIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(chooser, 1001);
                    } else {
                        Toast.makeText(MainActivity.this, "No UPI app found on device.", Toast.LENGTH_SHORT).show();
                        reportPaymentResult("FAILURE", "No UPI app found", "", txnRef, "", "NO_APP");
                    }
                } catch (Exception e) {
                    reportPaymentResult("FAILURE", "Error: " + e.getMessage(), "", txnRef, "", "ERROR");
                }
            });
        }

        @JavascriptInterface
        public boolean isUpiAvailable() {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")).resolveActivity(getPackageManager()) != null;
        }
    }

    /**
     * Returns true whenever the intent carries a valid app URL, even when offline and nothing
     * loads, so onCreate does not load another page.
     */
    public final boolean handleNotificationIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String targetUrl = intent.getStringExtra("notification_url");
        if (targetUrl == null || targetUrl.isEmpty()) {
            return false;
        }
        // Relative targets are joined to the portal host, so "/deposit" becomes the portal's
        // deposit page.
        String fullUrl = targetUrl.startsWith("http") ? targetUrl : "https://app.portal.example".concat(targetUrl);
        if (!isAppUrl(fullUrl)) {
            return false;
        }
        if (isNetworkAvailable()) {
            offlineView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);
            webView.loadUrl(fullUrl);
        } else {
            refreshLayout.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Accepts only http or https URLs whose host is the portal host, in any case; any backslash is
     * rejected before parsing.
     */
    private static boolean isAppUrl(String url) {
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && "app.portal.example".equalsIgnoreCase(uri.getHost());
    }

    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Only the transport type of the active network is checked, not whether it reaches the
        // internet.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    public final void loadInitialPage() {
        if (isNetworkAvailable()) {
            offlineView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);
            // This local currentUrl is the WebView's own URL, not the field; a real page is
            // reloaded, otherwise the home page loads.
            String currentUrl = webView.getUrl();
            if (currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals("about:blank")) {
                webView.loadUrl(currentUrl);
            } else {
                webView.loadUrl("https://app.portal.example");
            }
        } else {
            refreshLayout.setRefreshing(false);
            refreshLayout.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the WebView and loads the URL when a network is present, otherwise hides it behind the
     * offline view.
     */
    public final void loadUrlIfOnline(String url) {
        if (isNetworkAvailable()) {
            offlineView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);
            webView.loadUrl(url);
        } else {
            refreshLayout.setRefreshing(false);
            refreshLayout.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exposed to pages as "TelroTorFormBridge" for the form script installed in onCreate.
     */
    public class FormSubmitBridge {

        private FormSubmitBridge() {
        }

        /**
         * Static route into the private postFormData for code outside the bridge.
         */
        public static void postForm(FormSubmitBridge bridge, String url, String formData) {
            bridge.postFormData(url, formData);
        }

        // Re-sends a page form as a POST with an application/x-www-form-urlencoded body
        @JavascriptInterface
        public void submitForm(String url, String formData) {
            // Hands the action URL and body to BackgroundTask with mode 0 on the UI thread.
            runOnUiThread(new BackgroundTask(this, url, formData, 0));
        }

        private void postFormData(String url, String formData) {
            // The body is sent as UTF-8 bytes through a POST navigation of the WebView.
            webView.postUrl(url, formData.getBytes(StandardCharsets.UTF_8));
        }
    }

}
