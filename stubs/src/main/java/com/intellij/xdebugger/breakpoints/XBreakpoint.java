// Stand-in for the host IDE's XBreakpoint: a breakpoint of some type with its properties,
// condition, log expression and suspend policy.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;

public interface XBreakpoint<P extends XBreakpointProperties> {
  XBreakpointType<?, P> getType();

  P getProperties();

  boolean isEnabled();

  SuspendPolicy getSuspendPolicy();

  XExpression getConditionExpression();

  void setConditionExpression(XExpression condition);

  XExpression getLogExpressionObject();

  void setLogExpressionObject(XExpression expression);

  XSourcePosition getSourcePosition();
}
