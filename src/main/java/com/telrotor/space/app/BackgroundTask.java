/*
 * Runs one of several jobs chosen by kind, reading target, text and payload differently for each
 * job. Kinds 0 and 1 pass a result straight to the activity. Kind 2 posts a push token as JSON and
 * records it in the given SharedPreferences only on a 2xx reply. Kind 3 turns the payment app's
 * JSON response into a verify request, stores the server's JSON reply, then posts a new kind-4
 * task to the main looper. Any other kind treats target as a UrlResultCallback and either delivers
 * the result or sends the activity back to the stored return URL.
 */
package com.telrotor.space.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import storage.PrefsHelper;

/**
 * Runnable that performs one of several app tasks, selected by {@code kind}.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: 0 to 3 name fixed jobs, and every other value, such as the 4
     * posted by kind 3, means callback delivery.
     */
    public final int kind;
    /**
     * Its type depends on kind: form bridge, activity, SharedPreferences, Context or
     * UrlResultCallback.
     */
    public final Object target;
    public final String text;
    public final Object payload;

    /**
     * The caller must pass types that match the casts run makes for this kind; a mismatch only
     * fails later, as a ClassCastException inside run.
     */
    public BackgroundTask(Object target, String text, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Forward submitted form data through the bridge
                MainActivity.FormSubmitBridge.postForm((MainActivity.FormSubmitBridge) target, text, (String) payload);
                return;
            case 1:
                // Hand the verification result to the activity
                ((MainActivity) target).deliverPaymentResult(text, (String) payload);
                return;
            case 2: {
                // Register the push token with the server (text = cookie, payload = token)
                String token = (String) payload;
                try {
                    // Connect and read timeouts are 10 seconds each, so a stalled server ends in
                    // the catch block instead of blocking the thread.
                    HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("telrotor.server", "https://web.paydemo.example") + "/push-subscribe-native.php").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Cookie", text);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    // Backslashes are escaped before quotes so the backslashes added for quotes
                    // are not doubled again; a"b\c becomes a\"b\\c.
                    String safeToken = token.replace("\\", "\\\\").replace("\"", "\\\"");
                    String json = "{\"token\":\"" + safeToken + "\"}";
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode sends the request and waits; a non-2xx reply returns early,
                    // so last_registered_token keeps its old value.
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    if (code < 200 || code >= 300) {
                        return;
                    }
                } catch (Exception e) {
                    Log.w("PushTokenRegistrar", "Failed to register push token", e);
                    return;
                }
                ((SharedPreferences) target).edit().putString("last_registered_token", token).apply();
                return;
            }
            case 3:
                // Verify the deposit with the server, then report back on the main thread
                String resultJson = null;
                try {
                    Context context = (Context) target;
                    SharedPreferences prefs = PrefsHelper.getPrefs(context);
                    // The stored cookie wins; when it is empty the WebView cookie store is asked,
                    // which may still return null, so the cookie is checked again before use.
                    String cookie = prefs.getString("auth_cookie", "");
                    if (cookie == null || cookie.isEmpty()) {
                        cookie = android.webkit.CookieManager.getInstance()
                            .getCookie("https://web.paydemo.example");
                    }

                    // Build the verify request from the payment app's response
                    org.json.JSONObject jsonObj = new org.json.JSONObject(text);
                    org.json.JSONObject syncPayload = new org.json.JSONObject();
                    String txRef = jsonObj.optString("transactionRefId", "");
                    // A missing or empty transactionRefId falls back to the stored tx_ref, so
                    // {"status":"SUCCESS"} still sends the saved reference.
                    syncPayload.put("txn_ref", txRef.isEmpty() ? prefs.getString("tx_ref", "") : txRef);
                    syncPayload.put("status", jsonObj.optString("status", ""));
                    syncPayload.put("txn_id", jsonObj.optString("transactionId", ""));
                    syncPayload.put("approval_ref_no", jsonObj.optString("approvalRefNo", ""));
                    syncPayload.put("response_code", jsonObj.optString("responseCode", ""));
                    syncPayload.put("response", jsonObj.optString("response", ""));

                    URL url = new URL(System.getProperty("telrotor.server", "https://web.paydemo.example") + "/api/deposit?action=verify");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    if (cookie != null && !cookie.isEmpty()) {
                        conn.setRequestProperty("Cookie", cookie);
                    }
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);

                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(syncPayload.toString().getBytes(StandardCharsets.UTF_8));
                    }

                    int code = conn.getResponseCode();
                    // Replies from 200 to 399 are read from the input stream and others from the
                    // error stream, which can be null, leaving resultJson null.
                    InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
                    if (is != null) {
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                            String ln;
                            while ((ln = reader.readLine()) != null) sb.append(ln);
                        }
                        resultJson = sb.toString().trim();
                        // Only a body starting with { counts as a result; any other text, such as
                        // an HTML error page, becomes null.
                        if (!resultJson.isEmpty() && resultJson.startsWith("{")) {
                            // Keep the server result and drop the pending transaction data
                            SharedPreferences syncPrefs = context.getApplicationContext().getSharedPreferences("tx_sync_prefs", Context.MODE_PRIVATE);
                            syncPrefs.edit()
                                    .putString("server_result_json", resultJson)
                                    .remove("tx_data_json")
                                    .apply();
                        } else {
                            resultJson = null;
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w("TxSyncHelper", "Background verify sync failed: " + e.getMessage());
                }

                UrlResultCallback cb = (UrlResultCallback) payload;
                if (cb != null) {
                    // The result goes to the main looper so the activity is touched on its own
                    // thread; the new task has kind 4, so it lands in the default branch with
                    // target as the callback, text as the result and payload as the original
                    // response JSON.
                    new Handler(Looper.getMainLooper()).post(
                            new BackgroundTask(cb, resultJson, text, 4));
                }
                return;
            default:
                // Deliver the verification result to the waiting callback
                UrlResultCallback callback = (UrlResultCallback) target;
                String requestJson = (String) payload;
                // With code 0 the result is delivered only when a /deposit page has finished
                // loading and is dropped otherwise. Other codes also reload the return URL when
                // the current page is not /deposit. A /deposit page that is still loading gets
                // nothing in either case.
                switch (callback.code) {
                    case 0:
                        MainActivity activity = callback.activity;
                        if (activity.pageFinished && activity.currentUrl != null && activity.currentUrl.contains("/deposit")) {
                            activity.deliverPaymentResult(text, requestJson);
                        }
                        break;
                    default:
                        MainActivity host = callback.activity;
                        if (host.pageFinished && host.currentUrl != null && host.currentUrl.contains("/deposit")) {
                            host.deliverPaymentResult(text, requestJson);
                        } else {
                            if (host.currentUrl == null || !host.currentUrl.contains("/deposit")) {
                                // Uses the deposit page when no return_url has been stored.
                                String returnUrl = PrefsHelper.getPrefs(host).getString("return_url", "https://web.paydemo.example/deposit");
                                host.loadUrlIfOnline(returnUrl);
                            }
                        }
                        break;
                }
        }
    }

    /**
     * Shortcut for kind 2; its argument order differs from the general constructor, and target
     * must be the prefs that get last_registered_token.
     */
    public BackgroundTask(String text, String payload, SharedPreferences target) {
        this.kind = 2;
        this.text = text;
        this.payload = payload;
        this.target = target;
    }
}
