/*
 * Tests how MainActivity behaves in Robolectric. It covers which page or offline view shows at
 * start, pull-to-refresh, back navigation, whether links open inside or outside the app, the form
 * bridge's POST, which notification URLs are opened, downloads, the pay button, the notification
 * permission prompt, state restore and system-bar insets. Each test builds fresh activities with
 * start() or an ActivityController. Some tests first change shadow state such as connectivity or
 * activity checking.
 */
package com.telrotor.space.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs the recording WebView shadow for every test in this class; without it the postUrl body
 * could not be read back.
 */
@Config(shadows = MainActivityTest.PostRecordingWebView.class)
public class MainActivityTest extends AppTest {

    /** Robolectric's WebView, which also keeps what postUrl sent. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Only the last postUrl call is kept; both fields stay null until one happens.
         */
        String postedUrl;
        byte[] postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedBody = postData;
        }
    }

    private static void goOffline() {
        // Gives the active network an empty NetworkCapabilities, with no internet capability, so
        // activities started afterwards find the device offline.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    @Test
    public void startLoadsHomeOrPendingReturnUrlOnlineAndShowsOfflineViewOffline() {
        MainActivity activity = start();
        assertEquals("https://app.portal.example", lastUrl(activity));
        assertEquals(View.VISIBLE, activity.refreshLayout.getVisibility());
        assertEquals(View.GONE, activity.offlineView.getVisibility());

        // With in_progress set, the next activity loads the saved return_url instead of the home
        // page. commit is used rather than apply so the write is done before that activity reads
        // it.
        prefs().edit().putBoolean("in_progress", true).putString("return_url", "https://app.portal.example/deposit?step=2").commit();
        assertEquals("https://app.portal.example/deposit?step=2", lastUrl(start()));

        // Going offline comes after the online checks because nothing in this test undoes it.
        goOffline();
        activity = start();
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        assertEquals(View.GONE, activity.refreshLayout.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsThePageOrShowsOfflineView() {
        MainActivity activity = start();
        activity.webView.loadUrl("https://app.portal.example/wallet");
        pageFinished(activity, "https://app.portal.example/wallet");
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection under the name mListener to simulate a pull.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.refreshLayout, "mListener");

        // Online, a pull leaves the spinner running and the last loaded URL is still the wallet
        // page.
        listener.onRefresh();
        assertTrue(activity.refreshLayout.isRefreshing());
        assertEquals("https://app.portal.example/wallet", lastUrl(activity));

        goOffline();
        // Offline, the same pull shows the offline view and stops the spinner.
        listener.onRefresh();
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    public void backGoesToPreviousHistoryEntryThenLeaves() {
        MainActivity activity = start();
        // The wallet page is pushed last, so it is current. The first back press moves to the
        // games page and the second finishes the activity.
        shadowOf(activity.webView).pushEntryToHistory("https://app.portal.example/games");
        shadowOf(activity.webView).pushEntryToHistory("https://app.portal.example/wallet");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://app.portal.example/games", activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalLinksOpenOutsideWithToastWhenNoAppAndPageLinksStayInside() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A link to another host is handed to an ACTION_VIEW intent with the same URL. Returning
        // true keeps it out of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://wa.me/919999999999", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://wa.me/919999999999", opened.getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the tel: link takes the no-app path and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+911234", true)));
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());

        // An app-host link with a gesture is taken over and loaded by the app itself. Without a
        // gesture, the same host returns false and the WebView loads it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://app.portal.example/games", true)));
        assertEquals("https://app.portal.example/games", lastUrl(activity));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.portal.example/ads", false)));
    }

    @Test
    public void formBridgePostsTheFormBodyToTheUrl() {
        MainActivity activity = start();
        // Looks up the bridge under the JavaScript name the activity registers, then calls it as
        // page script would.
        MainActivity.FormSubmitBridge bridge = (MainActivity.FormSubmitBridge) shadowOf(activity.webView).getJavascriptInterface("TelroTorFormBridge");
        bridge.submitForm("https://app.portal.example/login", "user=a%40b&pin=12");
        PostRecordingWebView webView = (PostRecordingWebView) shadowOf(activity.webView);
        assertEquals("https://app.portal.example/login", webView.postedUrl);
        // The body arrives as its UTF-8 bytes, unchanged; the %40 is not decoded.
        assertEquals("user=a%40b&pin=12", new String(webView.postedBody, StandardCharsets.UTF_8));
    }

    @Test
    public void notificationUrlOpensOnlyAppHostUrls() {
        // A relative path in notification_url is resolved against the app host, keeping its path
        // and query.
        Intent relative = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notification_url", "/bonus?id=7");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, relative).setup();
        assertEquals("https://app.portal.example/bonus?id=7", lastUrl(controller.get()));

        // newIntent hands a later notification to the running activity, which loads an app-host
        // URL.
        controller.newIntent(new Intent().putExtra("notification_url", "https://app.portal.example/news"));
        assertEquals("https://app.portal.example/news", lastUrl(controller.get()));
        // A URL on another host is ignored, so the news page stays the last loaded URL.
        controller.newIntent(new Intent().putExtra("notification_url", "https://evil.example/news"));
        assertEquals("https://app.portal.example/news", lastUrl(controller.get()));
        // A URL with a backslash and an @ in front of the app host is refused as well, and the
        // last URL does not change.
        controller.newIntent(new Intent().putExtra("notification_url", "https://evil.example\\@app.portal.example/"));
        assertEquals("https://app.portal.example/news", lastUrl(controller.get()));

        Intent foreign = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notification_url", "https://evil.example/x");
        // A foreign URL in the starting intent falls back to the home page.
        assertEquals("https://app.portal.example", lastUrl(Robolectric.buildActivity(MainActivity.class, foreign).setup().get()));
    }

    @Test
    public void offeredDownloadIsEnqueuedWithCookieAndUserAgent() {
        MainActivity activity = start();
        // The cookie set for the app host must appear on the download request, together with the
        // user agent that onDownloadStart passed in.
        CookieManager.getInstance().setCookie("https://app.portal.example", "session=abc");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://app.portal.example/files/statement.pdf",
                "TestAgent/1.0", "attachment; filename=statement.pdf", "application/pdf", 1024);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one request is enqueued, and its destination ends in statement.pdf.
        assertEquals(1, shadowDm.getRequestCount());
        DownloadManager.Request request = shadowDm.getRequest(0);
        assertEquals("https://app.portal.example/files/statement.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1.0")));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("statement.pdf"));
    }

    @Test
    public void payButtonOpensTheDepositPage() {
        MainActivity activity = start();
        activity.findViewById(R.id.native_pay_btn).performClick();
        assertEquals("https://app.portal.example/deposit", lastUrl(activity));
    }

    @Test
    public void notificationPermissionIsAskedWhenOffAndGrantReloads() {
        // With notifications off, the activity asks for POST_NOTIFICATIONS during setup.
        shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);

        // Robolectric does not answer permission requests, so a granted result is fed back by
        // hand; the activity then reloads the WebView once.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void pendingTxnRefAndLastUrlSurviveRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The reference and the loaded URL are set directly, and saveInstanceState writes them
        // into the Bundle.
        controller.get().pendingTxnRef = "TR-42";
        controller.get().webView.loadUrl("https://app.portal.example/history");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // setup(state) gives the saved Bundle to the new activity. The new activity keeps the
        // reference and loads the saved URL, not the home page.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("TR-42", restored.pendingTxnRef);
        assertEquals("https://app.portal.example/history", lastUrl(restored));
    }

    @Test
    public void bottomBarKeepsClearOfTheSystemBars() {
        MainActivity activity = start();
        // System bars of 40 px at the top and 48 px at the bottom are dispatched straight to the
        // bottom bar.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.bottomBar, insets);
        // The bar's base padding is 14 dp. The bottom adds the 48 px inset and the sides add
        // nothing, so at density 1 the bottom is 62 and the left is 14.
        int padding = Math.round(14 * activity.getResources().getDisplayMetrics().density);
        assertEquals(padding + 48, activity.bottomBar.getPaddingBottom());
        assertEquals(padding, activity.bottomBar.getPaddingLeft());
    }
}
