// Stand-in for the IDE's DefaultExecutionResult.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;

public class DefaultExecutionResult implements ExecutionResult {
  private final ProcessHandler myProcessHandler;

  /**
   * The console is dropped here, unlike IntelliJ's class, which keeps it.
   */
  public DefaultExecutionResult(ConsoleView console, ProcessHandler processHandler) {
    myProcessHandler = processHandler;
  }

  @Override
  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }
}
