// Stand-in for the host IDE's ContentManager: the tabs of one UI, and which is selected.
package com.intellij.ui.content;

import java.util.List;

public interface ContentManager {
  List<Content> getContents();

  Content getSelectedContent();

  void setSelectedContent(Content content);

  void removeFromSelection(Content content);
}
