// Stand-in for the host IDE's SimpleTextAttributes: the style of a piece of text, by name.
package com.intellij.ui;

public final class SimpleTextAttributes {
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes("regular");
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes("gray");

  private final String myName;

  private SimpleTextAttributes(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
