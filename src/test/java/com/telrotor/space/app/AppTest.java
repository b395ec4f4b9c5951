/*
 * Shared base for the Robolectric tests. One AppServer runs per test class, and telrotor.server
 * points at it. Static helpers start MainActivity through its lifecycle, reach the app's
 * SharedPreferences, read the WebView's last loaded URL, fire onPageFinished by hand and build
 * main-frame requests. waitFor lets a test wait for work that background threads do against the
 * server.
 */
package com.telrotor.space.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import appserver.AppServer;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.PrefsHelper;

/** Runs MainActivity in Robolectric with the stub app server from stubs/ behind BackgroundTask. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so every test of a subclass shares it; PaymentTest closes it and calls startServer
     * again, which puts a new server in this field.
     */
    static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AppServer();
        System.setProperty("telrotor.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    static MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the first page load has
        // been asked for when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static SharedPreferences prefs() {
        return PrefsHelper.getPrefs(RuntimeEnvironment.getApplication());
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static void pageFinished(MainActivity activity, String url) {
        // Calls the registered WebViewClient directly, since Robolectric's WebView does not load
        // pages itself; tests use this to say a page has finished.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
    }

    /** Runs the main looper until the condition holds, while background threads talk to the server. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit. Each round idles the main looper so that callbacks posted by
        // background threads run, then checks again, sleeping 20 ms between rounds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** A main-frame GET request, as the WebView hands it to shouldOverrideUrlLoading. */
    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
