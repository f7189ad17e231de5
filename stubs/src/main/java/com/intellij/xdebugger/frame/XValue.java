// Stand-in for the host IDE's XValue: a value shown in the variables tree, watches or evaluation.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
  public abstract void computePresentation(XValueNode node, XValuePlace place);

  public XValueModifier getModifier() {
    return null;
  }

  public String getEvaluationExpression() {
    return null;
  }
}
