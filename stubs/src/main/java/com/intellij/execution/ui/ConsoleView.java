// Stand-in for the host IDE's ConsoleView: text printed with its content type, and the output of
// the processes it is attached to.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;

public interface ConsoleView extends ExecutionConsole, Disposable {
  void print(String text, ConsoleViewContentType contentType);

  void attachToProcess(ProcessHandler processHandler);
}
