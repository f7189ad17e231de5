// Stand-in for the host IDE's console: keeps what is printed to it, as (content type, text) pieces,
// and echoes each piece to an optional stream; attached to a process, it prints the process's output
// with the content type of its stream.
package com.intellij.execution.impl;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.Key;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConsoleViewImpl implements ConsoleView {
  private final List<Map.Entry<ConsoleViewContentType, String>> myPieces = new ArrayList<>();
  private final PrintStream myEcho;

  public ConsoleViewImpl(PrintStream echo) {
    myEcho = echo;
  }

  @Override
  public synchronized void print(String text, ConsoleViewContentType contentType) {
    myPieces.add(Map.entry(contentType, text));
    if (myEcho != null) myEcho.print("[" + contentType + "] " + text + (text.endsWith("\n") ? "" : "\n"));
  }

  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        print(event.getText(), ConsoleViewContentType.getConsoleViewType(outputType));
      }
    });
  }

  /** Stand-in only: the text printed so far with the given content type. */
  public synchronized String getText(ConsoleViewContentType contentType) {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<ConsoleViewContentType, String> piece : myPieces) {
      if (piece.getKey() == contentType) text.append(piece.getValue());
    }
    return text.toString();
  }

  @Override
  public void dispose() {}
}
