// Stand-in for the IDE's HighlightSeverity: the named severities of annotations (a higher value is more severe).
package com.intellij.lang.annotation;

public class HighlightSeverity {
  public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);

  public final String myName;

  public HighlightSeverity(String name, int val) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
