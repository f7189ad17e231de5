// Stand-in for the host IDE's StatusText: the text an empty component shows.
package com.intellij.util.ui;

public class StatusText {
  private String myText = "";

  public String getText() {
    return myText;
  }

  public StatusText setText(String text) {
    myText = text;
    return this;
  }
}
