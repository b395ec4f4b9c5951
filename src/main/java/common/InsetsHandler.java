package common;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Keeps a bar clear of the system bars: its own padding in dp plus the system bars' insets. */
public final class InsetsHandler implements OnApplyWindowInsetsListener {

    private final int paddingDp;

    public InsetsHandler(int paddingDp) {
        this.paddingDp = paddingDp;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int padding = Math.round(paddingDp * view.getResources().getDisplayMetrics().density);
        view.setPadding(padding + bars.left, padding, padding + bars.right, padding + bars.bottom);
        return insets;
    }
}
