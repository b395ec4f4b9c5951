package menu;

import app.notify.NotificationParams;

/** Runs after the pointer has rested on an item: the menu shown after the hovered one closes. */
public class SubmenuShowTask implements Runnable {

    private final ShownMenuInfo nextInfo;

    public SubmenuShowTask(NotificationParams hoverListener, ShownMenuInfo nextInfo, MenuItemModel item, MenuModel menu) {
        this.nextInfo = nextInfo;
    }

    @Override
    public void run() {
        if (nextInfo != null) {
            nextInfo.menu.close(false);
        }
    }
}
