// Stand-in for the host IDE's debug executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public final class DefaultDebugExecutor {
  public static final String EXECUTOR_ID = "Debug";
  private static final Executor INSTANCE = new Executor(EXECUTOR_ID);

  private DefaultDebugExecutor() {}

  /**
   * A fixed instance, not the registry's.
   */
  public static Executor getDebugExecutorInstance() {
    return INSTANCE;
  }
}
