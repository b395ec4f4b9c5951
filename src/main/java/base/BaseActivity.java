package base;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;

/** The app's activity base: androidx's ComponentActivity with its back-press dispatcher. */
public class BaseActivity extends ComponentActivity {

    public final OnBackPressedDispatcher getBackDispatcher() {
        return getOnBackPressedDispatcher();
    }
}
