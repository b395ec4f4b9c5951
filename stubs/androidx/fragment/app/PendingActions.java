/*
 * Stand-in for a fragment host's pending work (p_2.n): J runs every queued action in order.
 */
package androidx.fragment.app;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PendingActions extends ConcurrentLinkedQueue<Runnable> {

    public void J() {
        Runnable action;
        while ((action = poll()) != null) {
            action.run();
        }
    }
}
