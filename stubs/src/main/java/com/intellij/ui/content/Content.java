// Stand-in for the host IDE's Content: one tab of a tool window or debugger UI.
package com.intellij.ui.content;

public interface Content {
  boolean isCloseable();

  void setCloseable(boolean closeable);

  /** The manager holding this content, null before it is added to one. */
  ContentManager getManager();
}
