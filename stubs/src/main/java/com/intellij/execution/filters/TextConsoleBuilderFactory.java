// Stand-in for the IDE's TextConsoleBuilderFactory: builders of plain consoles.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

public final class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory INSTANCE = new TextConsoleBuilderFactory();

  public static TextConsoleBuilderFactory getInstance() {
    return INSTANCE;
  }

  public TextConsoleBuilder createBuilder(Project project) {
    return new TextConsoleBuilder();
  }
}
