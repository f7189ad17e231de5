// Stand-in for the host IDE's EditorSettings: how an editor shows its text.
package com.intellij.openapi.editor;

/**
 * The platform's EditorSettings is an interface; this stub is a plain class with fixed starting
 * values.
 */
public class EditorSettings {
  private boolean myLineNumbersShown = true;
  private int myAdditionalLinesCount = 5;
  private int myAdditionalColumnsCount = 3;

  public boolean isLineNumbersShown() {
    return myLineNumbersShown;
  }

  public void setLineNumbersShown(boolean shown) {
    myLineNumbersShown = shown;
  }

  public int getAdditionalLinesCount() {
    return myAdditionalLinesCount;
  }

  public void setAdditionalLinesCount(int count) {
    myAdditionalLinesCount = count;
  }

  public int getAdditionalColumnsCount() {
    return myAdditionalColumnsCount;
  }

  public void setAdditionalColumnsCount(int count) {
    myAdditionalColumnsCount = count;
  }
}
