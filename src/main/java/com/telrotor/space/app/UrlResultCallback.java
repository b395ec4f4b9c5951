/*
 * Serves as both the pull-to-refresh listener and a Play services Task completion listener, and
 * acts only for the code it was built with. Code 1 reloads the activity's start page on refresh.
 * Code 3 takes a successful, non-empty token result and hands it, with the portal's cookie and the
 * prefs, to a BackgroundTask on a single-thread executor.
 */
package com.telrotor.space.app;

import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import storage.PrefsHelper;

/**
 * Brings a result back to the activity; code tells which: 0 a pending payment verified at start,
 * 1 pull to refresh, 2 a payment result, 3 the push token.
 */
public final class UrlResultCallback implements SwipeRefreshLayout.OnRefreshListener, OnCompleteListener<String> {

    public final MainActivity activity;
    public final int code;

    public UrlResultCallback(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onRefresh() {
        if (code == 1) {
            activity.loadInitialPage();
        }
    }

    @Override
    public void onComplete(@NonNull Task<String> task) {
        // Any other code, or a task that failed, is ignored here.
        if (code != 3 || !task.isSuccessful()) {
            return;
        }
        String token = task.getResult();
        if (token == null || token.isEmpty()) {
            return;
        }
        // A missing cookie becomes an empty string, so the task always gets a non-null cookie.
        String cookie = CookieManager.getInstance().getCookie("https://app.portal.example");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new BackgroundTask(cookie != null ? cookie : "", token, PrefsHelper.getPrefs(activity)));
        executor.shutdown();
    }
}
