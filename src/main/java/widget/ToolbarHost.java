package widget;

/** The toolbar behind ToolbarCallbacks; G holds its menu providers. */
public class ToolbarHost {

    public final MenuProviders G = new MenuProviders();
}
