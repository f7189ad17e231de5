// Stand-in for the host IDE's ContentManager: the tabs of one UI, and which is selected.
package com.intellij.ui.content;

public interface ContentManager {
  void removeFromSelection(Content content);
}
