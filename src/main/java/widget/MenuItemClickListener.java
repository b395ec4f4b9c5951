package widget;

/** Listens to item clicks of an action menu. */
public interface MenuItemClickListener {
}
