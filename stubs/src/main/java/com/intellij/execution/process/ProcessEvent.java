// Stand-in for the host IDE's ProcessEvent: what a ProcessListener is told.
package com.intellij.execution.process;

public class ProcessEvent {
  private final String myText;

  public ProcessEvent(ProcessHandler handler, String text, int exitCode) {
    myText = text;
  }

  public String getText() { return myText; }
}
