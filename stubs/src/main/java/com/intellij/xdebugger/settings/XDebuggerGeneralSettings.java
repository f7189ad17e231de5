// Stand-in for the host IDE's XDebuggerGeneralSettings: "show debugger on breakpoint" and the like.
package com.intellij.xdebugger.settings;

public class XDebuggerGeneralSettings {
  private volatile boolean myShowDebuggerOnBreakpoint = true;

  public boolean isShowDebuggerOnBreakpoint() {
    return myShowDebuggerOnBreakpoint;
  }

  public void setShowDebuggerOnBreakpoint(boolean showDebuggerOnBreakpoint) {
    myShowDebuggerOnBreakpoint = showDebuggerOnBreakpoint;
  }
}
