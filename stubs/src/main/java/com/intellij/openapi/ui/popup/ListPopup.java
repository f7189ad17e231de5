// Stand-in for the IDE's ListPopup: a popup list of actions, shown as a Swing popup menu where the
// component is on screen; picking an item performs its action. Each popup asked to show is kept.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.awt.RelativePoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ListPopup {
  /** Stand-in only: every popup asked to show so far. */
  public static final List<ListPopup> SHOWN = Collections.synchronizedList(new ArrayList<>());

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
    SHOWN.add(this);
    if (!point.getComponent().isShowing()) return;
    JPopupMenu menu = new JPopupMenu(title);
    for (AnAction action : actions) {
      JMenuItem item = new JMenuItem(action.getTemplateText(), action.getTemplatePresentationIcon());
      item.addActionListener(e -> action.actionPerformed(new AnActionEvent(null, dataContext)));
      menu.add(item);
    }
    menu.show(point.getComponent(), point.getPoint().x, point.getPoint().y);
  }

  public List<AnAction> getActions() {
    return actions;
  }
}
