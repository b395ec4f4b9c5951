/*
 * Stand-in for appcompat's ActionMenuView as the app's code reaches it: only its two callback fields,
 * the toolbar's menu callbacks and the item click listener.
 */
package androidx.appcompat.widget;

import widget.MenuItemClickListener;
import widget.ToolbarCallbacks;

public class ActionMenuView {

    public ToolbarCallbacks menuBuilderCallback;
    public MenuItemClickListener onMenuItemClickListener;
}
