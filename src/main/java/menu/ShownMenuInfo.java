package menu;

/** A menu that a cascading popup shows. */
public class ShownMenuInfo {

    public final MenuModel menu;

    public ShownMenuInfo(MenuModel menu) {
        this.menu = menu;
    }
}
