/*
 * Tests MainActivity's UPI payment flow and push-token registration against the local AppServer. A
 * payment starts from a upi: link or from the AndroidUPI bridge, which saves pending-payment data
 * to preferences and opens a chooser for result. onActivityResult posts the payment app's reply to
 * the server's verify endpoint in the background. The server's reply is then handed to the page as
 * evaluated JavaScript; when the server cannot be reached, the app's own result is handed over
 * instead. Tests use waitFor to wait for that background work and then read the last evaluated
 * script.
 */
package com.telrotor.space.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PaymentTest extends AppTest {

    /**
     * Registers an activity of another package with an ACTION_VIEW filter for the upi scheme, so
     * upi: intents resolve; until then the bridge reports no UPI app.
     */
    private static void installUpiApp() {
        ComponentName upiApp = new ComponentName("in.example.upi", "in.example.upi.PayActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(upiApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(upiApp, filter);
    }

    private static String js(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private static MainActivity onDepositPage() {
        MainActivity activity = start();
        // The pending-start test shows that a server result waits for the deposit page to finish,
        // so the result tests begin from a finished deposit page.
        pageFinished(activity, "https://app.portal.example/deposit");
        return activity;
    }

    @Test
    public void upiLinkAndBridgeSavePendingPaymentAndOpenChooserOrReportNoApp() throws Exception {
        MainActivity activity = start();
        MainActivity.AndroidUPIBridge bridge = (MainActivity.AndroidUPIBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidUPI");
        // With no UPI app, initiateUPIPayment stores a FAILURE with responseCode NO_APP for the
        // given reference and opens nothing.
        assertFalse(bridge.isUpiAvailable());
        bridge.initiateUPIPayment("shop@upi", "Shop", "250.00", "Deposit", "TR-1");
        JSONObject noApp = new JSONObject(prefs().getString("tx_data_json", ""));
        assertEquals("FAILURE", noApp.getString("status"));
        assertEquals("NO_APP", noApp.getString("responseCode"));
        assertEquals("TR-1", noApp.getString("transactionRefId"));

        installUpiApp();
        assertTrue(bridge.isUpiAvailable());
        CookieManager.getInstance().setCookie("https://app.portal.example", "session=upi");
        // The upi link is taken over and a chooser wrapping the same URI is started for result.
        // The reference from tr, the app-host cookie and the current page are saved, with
        // in_progress set.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView,
                request("upi://pay?pa=shop@upi&am=99.00&tr=TR-2", true)));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("upi://pay?pa=shop@upi&am=99.00&tr=TR-2", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        assertEquals("TR-2", activity.pendingTxnRef);
        assertEquals("TR-2", prefs().getString("tx_ref", ""));
        assertEquals("session=upi", prefs().getString("auth_cookie", ""));
        assertEquals("https://app.portal.example", prefs().getString("return_url", ""));
        assertTrue(prefs().getBoolean("in_progress", false));
    }

    @Test
    public void upiResultIsVerifiedByTheServerAndReachesThePage() throws Exception {
        MainActivity activity = onDepositPage();
        // The reply comes as a single query-style response extra. Its txnRef, status and
        // ApprovalRefNo reach the server, and the server's verified reply is evaluated on the
        // page.
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=T-9&txnRef=TR-9&Status=SUCCESS&responseCode=00&ApprovalRefNo=A-9"));
        waitFor(() -> js(activity) != null && js(activity).contains("handleNativeSyncResult"));
        assertTrue(js(activity).contains("\"verified\":true"));
        assertTrue(js(activity).contains("\"txn_ref\":\"TR-9\""));
        assertTrue(js(activity).contains("\"approval_ref_no\":\"A-9\""));
        assertEquals("", prefs().getString("server_result_json", ""));

        MainActivity extras = onDepositPage();
        extras.pendingTxnRef = "TR-10";
        // Without a response extra, separate txnId and Status extras are read. With no txnRef, the
        // activity's pendingTxnRef is sent, and PENDING comes back unchanged.
        extras.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("txnId", "T-10").putExtra("Status", "PENDING"));
        waitFor(() -> js(extras) != null && js(extras).contains("handleNativeSyncResult"));
        assertTrue(js(extras).contains("\"status\":\"PENDING\""));
        assertTrue(js(extras).contains("\"txn_ref\":\"TR-10\""));

        MainActivity cancelled = onDepositPage();
        cancelled.pendingTxnRef = "TR-11";
        // A cancelled result with no intent is stored locally as CANCELLED. The server reports
        // FAILED because it maps any status but SUCCESS or PENDING to FAILED.
        cancelled.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", new JSONObject(prefs().getString("tx_data_json", "")).getString("status"));
        waitFor(() -> js(cancelled) != null && js(cancelled).contains("handleNativeSyncResult"));
        assertTrue(js(cancelled).contains("\"status\":\"FAILED\""));
    }

    @Test
    public void upiResultWithServerDownReachesThePageFromTheAppsOwnResult() throws Exception {
        // Closing the shared server makes the verify call fail. finally calls startServer, which
        // starts a new server and resets telrotor.server, so later tests reach a server.
        server.close();
        try {
            MainActivity activity = onDepositPage();
            activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("response", "txnId=T-5&txnRef=TR-5&Status=FAILURE&responseCode=ZD"));
            waitFor(() -> js(activity) != null && js(activity).contains("handleUPIResponse"));
            // Lacking a server reply, the page gets the app's own txnId, txnRef, responseCode and
            // status through onUpiResult.
            assertTrue(js(activity).contains("onUpiResult('T-5', 'TR-5', 'ZD', 'FAILURE')"));
            assertEquals("", prefs().getString("tx_data_json", ""));
        } finally {
            startServer();
        }
    }

    @Test
    public void verifyErrorReplyIsStillDeliveredToThePage() throws Exception {
        MainActivity activity = onDepositPage();
        // The reply has no txnRef, so the server answers 400 with its error message, and that
        // message still reaches the page.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("response", "txnId=T-6&Status=SUCCESS"));
        waitFor(() -> js(activity) != null && js(activity).contains("handleNativeSyncResult"));
        assertTrue(js(activity).contains("txn_ref is required"));
    }

    @Test
    public void pendingPaymentAtStartIsVerifiedAndDeliveredOnceDepositPageFinishes() throws Exception {
        // Sets up preferences the way an unfinished payment leaves them: the app's result, its
        // reference and the page to return to.
        prefs().edit()
                .putString("tx_data_json", "{\"status\":\"SUCCESS\",\"transactionId\":\"T-7\",\"transactionRefId\":\"TR-7\"}")
                .putString("tx_ref", "TR-7")
                .putString("return_url", "https://app.portal.example/deposit?from=upi")
                .commit();
        MainActivity activity = start();
        assertEquals("https://app.portal.example/deposit?from=upi", lastUrl(activity));
        // The server result is stored once the verify call returns, but no script runs, because
        // the deposit page has not finished loading.
        waitFor(() -> !prefs().getString("server_result_json", "").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(js(activity));

        pageFinished(activity, "https://app.portal.example/deposit?from=upi");
        // Once the page finishes, the stored result is evaluated within 200 ms of looper time. The
        // stored result and reference are then removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(js(activity).contains("window.handleNativeSyncResult({\"success\":true,\"verified\":true"));
        assertTrue(js(activity).contains("\"txn_ref\":\"TR-7\""));
        assertFalse(prefs().contains("server_result_json"));
        assertFalse(prefs().contains("tx_ref"));
    }

    @Test
    public void pushTokenIsPostedWithTheCookieAndKeptOnlyOn2xx() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        CookieManager.getInstance().setCookie("https://app.portal.example", "session=push");
        MainActivity activity = start();
        pageFinished(activity, "https://app.portal.example/home");
        // A finished page posts the token with the cookie; the token is saved as
        // last_registered_token after the server accepts it.
        waitFor(() -> token.equals(prefs().getString("last_registered_token", "")));
        assertEquals(token, server.tokenFor("session=push"));

        prefs().edit().putString("last_registered_token", "old").commit();
        // A second server on a free loopback port answers every request with 503 and no body, then
        // counts down the latch.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        CountDownLatch answered = new CountDownLatch(1);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            answered.countDown();
        });
        failing.start();
        System.setProperty("telrotor.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            pageFinished(activity, "https://app.portal.example/home");
            waitFor(() -> answered.getCount() == 0);
            // The latch shows only that the reply was sent, so the pause gives the app time to
            // handle it before the check that a 503 leaves old in place.
            Thread.sleep(300);
            assertEquals("old", prefs().getString("last_registered_token", ""));
        } finally {
            // Stops the failing server and points telrotor.server back at the shared server for
            // later tests.
            failing.stop(0);
            System.setProperty("telrotor.server", server.url());
        }
    }
}
