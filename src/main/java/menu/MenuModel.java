package menu;

/** A menu that can be closed; a submenu's root is the menu it opens from. */
public class MenuModel {

    public boolean closed;

    public MenuModel getRootMenu() {
        return this;
    }

    public void close(boolean allMenusAreClosing) {
        closed = true;
    }
}
