/*
 * Stand-in for a fragment host: pendingActions is its queue of pending fragment work.
 */
package androidx.fragment.app;

public class FragmentHost {

    public final PendingActions pendingActions = new PendingActions();
}
