// Stand-in for the host IDE's RunnerLayoutUi: the tabs of a run or debug session's UI.
package com.intellij.execution.ui;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import javax.swing.Icon;
import javax.swing.JComponent;

public interface RunnerLayoutUi {
  Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus);

  Content addContent(Content content);

  Content findContent(String contentId);

  ContentManager getContentManager();

  void selectAndFocus(Content content, boolean requestFocus, boolean forced);

  boolean isDisposed();
}
