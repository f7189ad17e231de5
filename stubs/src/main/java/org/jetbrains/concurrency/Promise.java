// Stand-in for the host IDE's Promise: a result that arrives later.
package org.jetbrains.concurrency;

import java.util.concurrent.TimeUnit;

public interface Promise<T> {
  boolean isDone();

  /** Waits up to the timeout; null when the result did not come in time. */
  T blockingGet(int timeout, TimeUnit unit) throws Exception;
}
