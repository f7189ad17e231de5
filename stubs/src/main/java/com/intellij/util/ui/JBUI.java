// Stand-in for the host IDE's JBUI: sizes scaled for the screen (scale 1 here), borders and fonts.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

public final class JBUI {
  private JBUI() {}

  public static int scale(int size) {
    return size;
  }

  public static final class Borders {
    private Borders() {}

    public static Border customLine(Color color, int thickness) {
      return new MatteBorder(thickness, thickness, thickness, thickness, color);
    }
  }

  public static final class Fonts {
    private Fonts() {}

    public static Font label() {
      Font font = UIManager.getFont("Label.font");
      return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 13);
    }
  }
}
