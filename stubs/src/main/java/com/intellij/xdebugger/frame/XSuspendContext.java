// Stand-in for the host IDE's XSuspendContext: the threads of a paused debuggee.
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
  public XExecutionStack getActiveExecutionStack() {
    return null;
  }

  public XExecutionStack[] getExecutionStacks() {
    return new XExecutionStack[0];
  }
}
