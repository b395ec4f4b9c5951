/*
 * Stand-in for a fragment menu provider: handler is what it asks when a menu item is selected.
 */
package androidx.fragment.app;

public class FragmentMenuProvider {

    public final MenuItemHandler handler;

    public FragmentMenuProvider(MenuItemHandler handler) {
        this.handler = handler;
    }
}
