// Stand-in for the IDE's TextAttributes: colours and font style of highlighted text (null: unset).
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.awt.Font;

public class TextAttributes {
  private final Color foregroundColor;
  private final int fontType;

  public TextAttributes(Color foregroundColor, int fontType) {
    this.foregroundColor = foregroundColor;
    this.fontType = fontType;
  }

  public Color getForegroundColor() {
    return foregroundColor;
  }

  public int getFontType() {
    return fontType;
  }
}
