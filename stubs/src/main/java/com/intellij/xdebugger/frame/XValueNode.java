// Stand-in for the host IDE's XValueNode: receives a value's presentation.
package com.intellij.xdebugger.frame;

import javax.swing.Icon;

public interface XValueNode {
  void setPresentation(Icon icon, String type, String value, boolean hasChildren);

  void setFullValueEvaluator(XFullValueEvaluator fullValueEvaluator);
}
