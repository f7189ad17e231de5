// Stand-in for the host IDE's XCompositeNode: receives a node's children, page by page.
package com.intellij.xdebugger.frame;

public interface XCompositeNode {
  void addChildren(XValueChildrenList children, boolean last);

  /** More children exist: [addNextChildren] fetches the next page ("show more"). */
  void tooManyChildren(int remaining, Runnable addNextChildren);

  void setErrorMessage(String errorMessage);

  boolean isObsolete();
}
