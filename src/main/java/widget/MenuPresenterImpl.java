package widget;

import menu.MenuModel;
import menu.PresenterCallback;

/** Presents one menu and reports its closing and submenus to a callback. */
public class MenuPresenterImpl {

    public final MenuModel menu;
    public PresenterCallback callback;

    public MenuPresenterImpl(MenuModel menu) {
        this.menu = menu;
    }
}
