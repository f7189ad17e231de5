// Stand-in for the host IDE's AllIcons: the platform icons used, blank 16x16 icons here.
package com.intellij.icons;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public final class AllIcons {
  private AllIcons() {}

  public static final class RunConfigurations {
    public static final class TestState {
      public static final Icon Run = new Named("runConfigurations/testState/run");
    }
  }

  public static final class Debugger {
    public static final Icon NextStatement = new Named("debugger/nextStatement");
    public static final Icon Db_set_breakpoint = new Named("debugger/db_set_breakpoint");
    public static final Icon Db_method_breakpoint = new Named("debugger/db_method_breakpoint");
    public static final Icon Db_disabled_method_breakpoint = new Named("debugger/db_disabled_method_breakpoint");
    public static final Icon Db_muted_method_breakpoint = new Named("debugger/db_muted_method_breakpoint");
    public static final Icon Db_muted_disabled_method_breakpoint = new Named("debugger/db_muted_disabled_method_breakpoint");
    public static final Icon Db_no_suspend_method_breakpoint = new Named("debugger/db_no_suspend_method_breakpoint");
    public static final Icon Db_dep_method_breakpoint = new Named("debugger/db_dep_method_breakpoint");
    public static final Icon Db_primitive = new Named("debugger/db_primitive");
    public static final Icon Value = new Named("debugger/value");
  }

  /** A blank icon known by its path. */
  public static final class Named implements Icon {
    private final String myPath;

    public Named(String path) {
      myPath = path;
    }

    /**
     * Draws nothing, unlike the IDE's icons, which paint their image.
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }

    @Override
    public String toString() {
      return myPath;
    }
  }
}
