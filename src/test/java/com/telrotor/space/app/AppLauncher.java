/*
 * Launches MainActivity once in Robolectric against a local AppServer and prints the server URL,
 * the WebView's last loaded URL and whether the web, offline and bottom-bar views are visible, for
 * a look by eye rather than an assertion.
 */
package com.telrotor.space.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, with the stub server running: mvn test -Dtest=AppLauncher */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        try (AppServer server = new AppServer()) {
            // The property is set before the activity is built so the app's server calls go to
            // this server; try-with-resources stops the server afterwards.
            System.setProperty("telrotor.server", server.url());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
            System.out.println("App server: " + server.url());
            System.out.println("WebView URL: " + shadowOf(activity.webView).getLastLoadedUrl());
            System.out.println("Web view shown: " + (activity.refreshLayout.getVisibility() == View.VISIBLE));
            System.out.println("Offline view shown: " + (activity.offlineView.getVisibility() == View.VISIBLE));
            System.out.println("Bottom bar shown: " + (activity.bottomBar.getVisibility() == View.VISIBLE));
        }
    }
}
