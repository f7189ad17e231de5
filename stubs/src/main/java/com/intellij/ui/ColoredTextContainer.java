// Stand-in for the host IDE's ColoredTextContainer: receives styled pieces of text.
package com.intellij.ui;

public interface ColoredTextContainer {
  void append(String fragment, SimpleTextAttributes attributes);
}
