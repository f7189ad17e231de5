// Stand-in for the host IDE's LabeledComponent: a component with a label at one side.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabeledComponent<C extends JComponent> extends JPanel {
  private final JLabel myLabel;

  private LabeledComponent(C component, String text, String labelConstraint) {
    super(new BorderLayout());
    myLabel = new JLabel(text);
    add(myLabel, labelConstraint);
    add(component, BorderLayout.CENTER);
  }

  public static <C extends JComponent> LabeledComponent<C> create(C component, String text, String labelConstraint) {
    return new LabeledComponent<>(component, text, labelConstraint);
  }
}
