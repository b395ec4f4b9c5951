/*
 * Holds the toolbar it serves and records the last menu whose mode changed, for callers to read
 * afterwards.
 */
package widget;

import menu.MenuModel;

/** A toolbar's callbacks from its action menu. */
public class ToolbarCallbacks implements MenuItemClickListener {

    public final ToolbarHost toolbar;
    public MenuModel modeChangedMenu;

    public ToolbarCallbacks(ToolbarHost toolbar) {
        this.toolbar = toolbar;
    }

    public void onMenuModeChange(MenuModel menu) {
        modeChangedMenu = menu;
    }
}
