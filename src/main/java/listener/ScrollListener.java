/*
 * Hears scroll progress as position plus offset, state changes and selections.
 */
package listener;

public interface ScrollListener {

    void onScrolled(int position, float offset);

    void onStateChanged(int state);

    void onSelected(int position);
}
