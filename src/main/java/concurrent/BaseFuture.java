package concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A future whose value, once set by compare-and-set, never changes. */
public abstract class BaseFuture {

    public static final AtomicHelper atomicHelper = new AtomicHelper();

    public volatile Object value;

    /** Wakes every thread that waits on the future. */
    public static void complete(BaseFuture future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

    public static final class AtomicHelper {

        private static final AtomicReferenceFieldUpdater<BaseFuture, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(BaseFuture.class, Object.class, "value");

        public boolean casValue(BaseFuture future, Object expect, Object update) {
            return VALUE.compareAndSet(future, expect, update);
        }
    }
}
