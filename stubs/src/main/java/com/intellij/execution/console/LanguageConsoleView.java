// Stand-in for the host IDE's LanguageConsoleView: a console with an input editor in a language,
// whose typed lines an execute action hands on.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.editor.Editor;

public interface LanguageConsoleView extends ConsoleView {
  Editor getConsoleEditor();

  String getPrompt();

  void setPrompt(String prompt);
}
