/*
 * Stand-in for a fragment host under its shrunk name: n is its queue of pending fragment work.
 */
package androidx.fragment.app;

public class p_2 {

    public final PendingActions n = new PendingActions();
}
