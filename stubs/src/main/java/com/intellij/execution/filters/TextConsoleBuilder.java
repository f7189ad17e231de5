// Stand-in for the IDE's TextConsoleBuilder: builds a console that keeps what is printed to it.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;

public class TextConsoleBuilder {
  public ConsoleView getConsole() {
    return new ConsoleViewImpl(null);
  }
}
