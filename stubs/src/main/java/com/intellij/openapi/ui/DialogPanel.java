// Stand-in for the host IDE's DialogPanel: the panel the UI DSL builds.
package com.intellij.openapi.ui;

import java.awt.LayoutManager;
import javax.swing.JPanel;

public class DialogPanel extends JPanel {
  public DialogPanel(LayoutManager layout) {
    super(layout);
  }
}
