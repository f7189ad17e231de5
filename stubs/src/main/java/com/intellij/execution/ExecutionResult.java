// Stand-in for the IDE's ExecutionResult: the process handler of a started run.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;

public interface ExecutionResult {
  ProcessHandler getProcessHandler();
}
