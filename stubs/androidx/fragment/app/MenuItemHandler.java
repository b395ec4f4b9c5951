/*
 * Stand-in for the handler behind a fragment menu provider (FragmentMenuProvider.handler):
 * onMenuItemSelected runs the selection and answers whether it handled the item.
 */
package androidx.fragment.app;

import java.util.function.BooleanSupplier;

public class MenuItemHandler {

    private final BooleanSupplier selection;

    public MenuItemHandler(BooleanSupplier selection) {
        this.selection = selection;
    }

    public boolean onMenuItemSelected() {
        return selection.getAsBoolean();
    }
}
