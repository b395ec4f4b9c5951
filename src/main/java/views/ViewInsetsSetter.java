/*
 * Installs a view's window-insets listener through ViewCompat, so a handler such as InsetsHandler
 * receives the insets.
 */
package views;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

public final class ViewInsetsSetter {

    private ViewInsetsSetter() {
    }

    public static void setListener(View view, OnApplyWindowInsetsListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(view, listener);
    }
}
