// Stand-in for the host IDE's Application.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  /** Runs [runnable] later unless [expired] is true by then. */
  default void invokeLater(Runnable runnable, Condition<?> expired) {
    invokeLater(() -> {
      if (!expired.value(null)) runnable.run();
    });
  }

  void runWriteAction(Runnable action);

  <T> T runReadAction(Computable<T> computation);

  boolean isReadAccessAllowed();

  boolean isDispatchThread();

  /** Runs the action on the application's pool of background threads. */
  default java.util.concurrent.Future<?> executeOnPooledThread(Runnable action) {
    return com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService().submit(action);
  }

  boolean isUnitTestMode();

  void saveSettings();
}
