// Stand-in for the host IDE's ConsoleExecuteAction: Enter in a language console. When enabled, it
// prints the typed line after the prompt, clears the input and hands the line on.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.Condition;
import java.util.function.Consumer;

public class ConsoleExecuteAction extends AnAction {
  private final LanguageConsoleView myConsole;
  private final Consumer<String> myExecutor;
  private final Condition<LanguageConsoleView> myEnabledCondition;

  ConsoleExecuteAction(LanguageConsoleView console, Consumer<String> executor, Condition<LanguageConsoleView> enabledCondition) {
    super("Execute");
    myConsole = console;
    myExecutor = executor;
    myEnabledCondition = enabledCondition;
  }

  public boolean isEnabled() {
    return myEnabledCondition.value(myConsole);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    execute();
  }

  boolean execute() {
    if (!isEnabled()) return false;
    String text = myConsole.getConsoleEditor().getDocument().getText();
    myConsole.getConsoleEditor().getDocument().setText("");
    myConsole.print(myConsole.getPrompt() + text + "\n", ConsoleViewContentType.USER_INPUT);
    myExecutor.accept(text);
    return true;
  }
}
