package widget;

/** The toolbar behind ToolbarCallbacks; menuProviders holds its menu providers. */
public class ToolbarHost {

    public final MenuProviders menuProviders = new MenuProviders();
}
