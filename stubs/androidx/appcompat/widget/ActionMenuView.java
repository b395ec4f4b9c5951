/*
 * Stand-in for appcompat's ActionMenuView as the app's code reaches it under shrunk names: only its
 * two callback fields, u (the toolbar's menu callbacks) and z (the item click listener).
 */
package androidx.appcompat.widget;

import widget.MenuItemClickListener;
import widget.ToolbarCallbacks;

public class ActionMenuView {

    public ToolbarCallbacks u;
    public MenuItemClickListener z;
}
