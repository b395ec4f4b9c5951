package futures;

import concurrent.BaseFuture;

/** A future that its owner completes or fails. */
public final class PendingResult extends BaseFuture {
}
