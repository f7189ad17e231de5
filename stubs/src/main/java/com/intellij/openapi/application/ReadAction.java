// Stand-in for the IDE's ReadAction: a computation under a read action, here run off the UI thread
// on an executor, its result then handed to the UI thread.
package com.intellij.openapi.application;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class ReadAction<T> {
  private final Callable<? extends T> computation;
  private Consumer<? super T> uiConsumer;

  private ReadAction(Callable<? extends T> computation) {
    this.computation = computation;
  }

  /** Runs [action] under a read action on this thread. */
  public static <T, E extends Throwable> T computeBlocking(com.intellij.openapi.util.ThrowableComputable<T, E> action) throws E {
    return ApplicationManager.getApplication().runReadAction(() -> {
      try {
        return action.compute();
      } catch (RuntimeException | Error e) {
        throw e;
      } catch (Throwable e) {
        throw new RuntimeException(e);
      }
    });
  }

  public static <T> ReadAction<T> nonBlocking(Callable<? extends T> computation) {
    return new ReadAction<>(computation);
  }

  /** Hands the result to the consumer on the UI thread. */
  public ReadAction<T> finishOnUiThread(ModalityState state, Consumer<? super T> consumer) {
    uiConsumer = consumer;
    return this;
  }

  /** Starts the computation on the executor; the future completes once the result was handed on. */
  public CompletableFuture<T> submit(Executor executor) {
    CompletableFuture<T> result = new CompletableFuture<>();
    executor.execute(() -> {
      try {
        Application application = ApplicationManager.getApplication();
        T value = application.runReadAction(() -> {
          try {
            return computation.call();
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        });
        application.invokeLater(() -> {
          if (uiConsumer != null) uiConsumer.accept(value);
          result.complete(value);
        });
      } catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
    return result;
  }
}
