/*
 * Stand-in for the handler behind a fragment menu provider (v_2.a): o runs the selection and
 * answers whether it handled the item.
 */
package androidx.fragment.app;

import java.util.function.BooleanSupplier;

public class MenuItemHandler {

    private final BooleanSupplier selection;

    public MenuItemHandler(BooleanSupplier selection) {
        this.selection = selection;
    }

    public boolean o() {
        return selection.getAsBoolean();
    }
}
