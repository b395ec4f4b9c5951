package com.telrotor.space.app;

import android.view.View;

/** The native pay button: opens the portal's deposit page. */
public final class ActivityClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public ActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.loadUrlIfOnline("https://app.portal.example/deposit");
    }
}
