// Stand-in for the IDE's ListPopup: a popup list of actions, shown as a Swing popup menu; picking an
// item performs its action.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.awt.RelativePoint;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ListPopup {
  private final String title;
  private final List<AnAction> actions;
  private final DataContext dataContext;

  public ListPopup(String title, List<AnAction> actions, DataContext dataContext) {
    this.title = title;
    this.actions = actions;
    this.dataContext = dataContext;
  }

  /** Shows the popup at the point of a component that is on screen. */
  public void show(RelativePoint point) {
    if (!point.getComponent().isShowing()) return;
    JPopupMenu menu = new JPopupMenu(title);
    for (AnAction action : actions) {
      JMenuItem item = new JMenuItem(action.getTemplateText(), action.getTemplatePresentationIcon());
      item.addActionListener(e -> action.actionPerformed(new AnActionEvent(null, dataContext)));
      menu.add(item);
    }
    menu.show(point.getComponent(), point.getPoint().x, point.getPoint().y);
  }
}
