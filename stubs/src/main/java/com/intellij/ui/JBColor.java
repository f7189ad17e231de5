// Stand-in for the host IDE's JBColor: the theme's colours (one light theme here).
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public JBColor(int rgb, int darkRgb) {
    super(rgb);
  }

  public static Color border() {
    return new JBColor(0xD1D1D1, 0x323232);
  }
}
