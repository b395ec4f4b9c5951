/*
 * Stand-in for a fragment menu provider under its shrunk name: a is the handler it asks when a
 * menu item is selected.
 */
package androidx.fragment.app;

public class v_2 {

    public final MenuItemHandler a;

    public v_2(MenuItemHandler a) {
        this.a = a;
    }
}
