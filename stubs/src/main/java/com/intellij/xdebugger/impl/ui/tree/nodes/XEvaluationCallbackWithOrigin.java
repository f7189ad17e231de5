// Stand-in for the host IDE's XEvaluationCallbackWithOrigin: an evaluation callback that knows
// where the evaluation was asked from.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.impl.evaluate.XEvaluationOrigin;

public interface XEvaluationCallbackWithOrigin extends XDebuggerEvaluator.XEvaluationCallback {
  XEvaluationOrigin getOrigin();

  static XEvaluationOrigin getOrigin(XDebuggerEvaluator.XEvaluationCallback callback) {
    return callback instanceof XEvaluationCallbackWithOrigin withOrigin ? withOrigin.getOrigin() : XEvaluationOrigin.UNSPECIFIED;
  }
}
