// Stand-in for the IDE's JBPopupFactory: makes popups.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import java.util.List;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public enum ActionSelectionAid { SPEEDSEARCH }

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  /** A popup of the group's actions. */
  public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                          ActionSelectionAid aid, boolean showDisabledActions) {
    // Ignores aid and showDisabledActions: every child is listed, where the platform drops
    // disabled actions if that flag is false.
    List<AnAction> actions = List.of(actionGroup.getChildren(new AnActionEvent(null, dataContext)));
    return new ListPopup(title, actions, dataContext);
  }
}
