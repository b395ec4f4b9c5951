package menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** A popup that shows a menu and its submenus side by side. */
public class CascadingPopup {

    public final Handler subMenuHoverHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<ShownMenuInfo> showingMenus = new ArrayList<>();
}
