// Stand-in for the host IDE's LanguageConsoleBuilder: makes language consoles and registers their
// execute action.
package com.intellij.execution.console;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import java.util.function.Consumer;

public class LanguageConsoleBuilder {
  public LanguageConsoleView build(Project project, Language language) {
    return new LanguageConsoleImpl(language);
  }

  /**
   * historyType and historyPersistenceId are ignored here; the IDE keeps an input history under
   * them.
   */
  public static AnAction registerExecuteAction(LanguageConsoleView console, Consumer<String> executeActionHandler, String historyType,
                                               String historyPersistenceId, Condition<LanguageConsoleView> enabledCondition) {
    ConsoleExecuteAction action = new ConsoleExecuteAction(console, executeActionHandler, enabledCondition);
    if (console instanceof LanguageConsoleImpl impl) impl.setExecuteAction(action);
    return action;
  }
}
