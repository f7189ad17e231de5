// Stand-in for the host IDE's Promises helpers.
package org.jetbrains.concurrency;

public final class Promises {
  private Promises() {}

  public static <T> Promise<T> resolvedPromise(T result) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setResult(result);
    return promise;
  }
}
