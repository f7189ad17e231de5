// Stand-in for the host IDE's breakpoint: type, properties, enabled state, suspend policy,
// condition and log expression; a change is handed to the running sessions as remove-and-add.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;

public class XBreakpointBase<P extends XBreakpointProperties> implements XBreakpoint<P> {
  protected final XBreakpointManagerImpl myManager;
  private final XBreakpointType<?, P> myType;
  private final P myProperties;
  /**
   * Nothing in this stub writes these two fields, so every breakpoint stays enabled with policy
   * ALL; the platform's breakpoint has setEnabled and setSuspendPolicy.
   */
  private volatile boolean myEnabled = true;
  private volatile SuspendPolicy mySuspendPolicy = SuspendPolicy.ALL;
  private volatile XExpression myCondition;
  private volatile XExpression myLogExpression;

  XBreakpointBase(XBreakpointManagerImpl manager, XBreakpointType<?, P> type, P properties) {
    myManager = manager;
    myType = type;
    myProperties = properties;
  }

  @Override
  public XBreakpointType<?, P> getType() {
    return myType;
  }

  @Override
  public P getProperties() {
    return myProperties;
  }

  @Override
  public boolean isEnabled() {
    return myEnabled;
  }

  @Override
  public SuspendPolicy getSuspendPolicy() {
    return mySuspendPolicy;
  }

  @Override
  public XExpression getConditionExpression() {
    return myCondition;
  }

  @Override
  public void setConditionExpression(XExpression condition) {
    myCondition = condition;
    myManager.breakpointChanged(this);
  }

  @Override
  public XExpression getLogExpressionObject() {
    return myLogExpression;
  }

  @Override
  public void setLogExpressionObject(XExpression expression) {
    myLogExpression = expression;
    myManager.breakpointChanged(this);
  }

  @Override
  public XSourcePosition getSourcePosition() {
    return null;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public String toString() {
    return ((XBreakpointType) myType).getDisplayText(this);
  }
}
