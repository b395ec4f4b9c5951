package widget;

import java.util.concurrent.CopyOnWriteArrayList;

/** The menu providers of a toolbar, asked in turn when an item is selected. */
public class MenuProviders {

    public final CopyOnWriteArrayList<Object> providers = new CopyOnWriteArrayList<>();
}
