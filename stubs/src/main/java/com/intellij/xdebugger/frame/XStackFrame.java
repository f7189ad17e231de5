// Stand-in for the host IDE's XStackFrame: one frame, its position, evaluator and variables.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

public abstract class XStackFrame extends XValueContainer {
  public XSourcePosition getSourcePosition() {
    return null;
  }

  public XDebuggerEvaluator getEvaluator() {
    return null;
  }

  public void customizePresentation(ColoredTextContainer component) {
    XSourcePosition position = getSourcePosition();
    if (position != null) {
      component.append(position.getFile().getName() + ":" + (position.getLine() + 1), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    } else {
      component.append("<frame not available>", SimpleTextAttributes.GRAY_ATTRIBUTES);
    }
  }
}
