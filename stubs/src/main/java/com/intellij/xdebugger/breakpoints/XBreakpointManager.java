// Stand-in for the host IDE's XBreakpointManager: the project's breakpoints.
package com.intellij.xdebugger.breakpoints;

public interface XBreakpointManager {
  <T extends XBreakpointProperties> XLineBreakpoint<T> addLineBreakpoint(XLineBreakpointType<T> type, String fileUrl, int line, T properties, boolean temporary);

  <T extends XBreakpointProperties> XLineBreakpoint<T> addLineBreakpoint(XLineBreakpointType<T> type, String fileUrl, int line, T properties);

  <T extends XBreakpointProperties> XBreakpoint<T> addBreakpoint(XBreakpointType<XBreakpoint<T>, T> type, T properties);

  void removeBreakpoint(XBreakpoint<?> breakpoint);

  XBreakpoint<?>[] getAllBreakpoints();
}
