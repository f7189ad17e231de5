// Stand-in for the host IDE's AsyncPromise: a promise resolved once by setResult.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  public void setResult(T result) {
    myFuture.complete(result);
  }

  @Override
  public boolean isDone() {
    return myFuture.isDone();
  }

  @Override
  public T blockingGet(int timeout, TimeUnit unit) throws Exception {
    // A timeout gives null here; the platform's blockingGet throws TimeoutException.
    try {
      return myFuture.get(timeout, unit);
    } catch (TimeoutException e) {
      return null;
    }
  }
}
