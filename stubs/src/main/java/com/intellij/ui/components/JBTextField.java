// Stand-in for the host IDE's JBTextField: a Swing text field with an empty-state text.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import javax.swing.JTextField;

public class JBTextField extends JTextField {
  private final StatusText myEmptyText = new StatusText();

  public JBTextField() {
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }
}
