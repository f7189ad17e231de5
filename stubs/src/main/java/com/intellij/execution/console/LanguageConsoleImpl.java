// Stand-in for the host IDE's language console: the output is kept by ConsoleViewImpl (and echoed
// to a stream when one is set, as ConsoleViewImpl does); the input editor is an in-memory document whose component has the
// focus while the user types (see type()), and Enter runs the console's execute action.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import java.io.PrintStream;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LanguageConsoleImpl extends ConsoleViewImpl implements LanguageConsoleView {
  private final Document myInput = new DocumentImpl("");
  private volatile boolean myInputFocused;
  private volatile String myPrompt = "> ";
  private volatile ConsoleExecuteAction myExecuteAction;
  private volatile PrintStream myEcho;

  private final JComponent myInputComponent = new JPanel() {
    @Override
    public boolean isFocusOwner() {
      return myInputFocused;
    }
  };

  private final Editor myEditor = new Editor() {
    @Override
    public Document getDocument() {
      return myInput;
    }

    @Override
    public JComponent getComponent() {
      return myInputComponent;
    }

    @Override
    public JComponent getContentComponent() {
      return myInputComponent;
    }
  };

  public LanguageConsoleImpl(Language language) {
    super(null);
  }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    super.print(text, contentType);
    PrintStream echo = myEcho;
    if (echo != null) echo.print("[" + contentType + "] " + text + (text.endsWith("\n") ? "" : "\n"));
  }

  @Override
  public Editor getConsoleEditor() {
    return myEditor;
  }

  @Override
  public String getPrompt() {
    return myPrompt;
  }

  @Override
  public void setPrompt(String prompt) {
    myPrompt = prompt;
  }

  void setExecuteAction(ConsoleExecuteAction action) {
    myExecuteAction = action;
  }

  /** Stand-in only: echo what is printed from now on to [echo] (null for none). */
  public void setEcho(PrintStream echo) {
    myEcho = echo;
  }

  /**
   * Stand-in only: the user types [line] into the input editor (which gets the focus) and presses
   * Enter; whether the execute action took it.
   */
  public boolean type(String line) {
    myInputFocused = true;
    try {
      myInput.setText(line);
      ConsoleExecuteAction action = myExecuteAction;
      return action != null && action.execute();
    } finally {
      myInputFocused = false;
    }
  }
}
