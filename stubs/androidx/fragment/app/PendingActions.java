/*
 * Stand-in for a fragment host's pending work (FragmentHost.pendingActions): execPendingActions runs
 * every queued action in order.
 */
package androidx.fragment.app;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PendingActions extends ConcurrentLinkedQueue<Runnable> {

    public void execPendingActions() {
        Runnable action;
        while ((action = poll()) != null) {
            action.run();
        }
    }
}
