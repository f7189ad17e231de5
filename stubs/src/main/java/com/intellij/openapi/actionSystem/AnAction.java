// Stand-in for the host IDE's AnAction.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
  private final String myText;
  private final Icon myIcon;

  protected AnAction() {
    this(null);
  }

  protected AnAction(String text) {
    this(text, null, null);
  }

  protected AnAction(String text, String description, Icon icon) {
    myText = text;
    myIcon = icon;
  }

  public String getTemplateText() {
    return myText;
  }

  public Icon getTemplatePresentationIcon() {
    return myIcon;
  }

  /** Sets the event's presentation for the current context; left as it is by default. */
  public void update(AnActionEvent e) {
  }

  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  public abstract void actionPerformed(AnActionEvent e);
}
