/*
 * Asks the framework to send window insets to a view again, via ViewCompat.
 */
package views;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewInsetsRequester {

    private ViewInsetsRequester() {
    }

    public static void requestApply(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
