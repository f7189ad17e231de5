// Stand-in for the host IDE's breakpoint manager: the project's breakpoints in a list; adding,
// removing or changing one tells the breakpoint handlers of the running sessions.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.XDebuggerManagerImpl;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XBreakpointManagerImpl implements XBreakpointManager {
  private final XDebuggerManagerImpl myDebuggerManager;
  private final List<XBreakpoint<?>> myBreakpoints = new CopyOnWriteArrayList<>();

  public XBreakpointManagerImpl(XDebuggerManagerImpl debuggerManager) {
    myDebuggerManager = debuggerManager;
  }

  @Override
  public <T extends XBreakpointProperties> XLineBreakpoint<T> addLineBreakpoint(XLineBreakpointType<T> type, String fileUrl, int line, T properties, boolean temporary) {
    return add(new XLineBreakpointImpl<>(this, type, fileUrl, line, properties, temporary));
  }

  @Override
  public <T extends XBreakpointProperties> XLineBreakpoint<T> addLineBreakpoint(XLineBreakpointType<T> type, String fileUrl, int line, T properties) {
    return addLineBreakpoint(type, fileUrl, line, properties, false);
  }

  @Override
  public <T extends XBreakpointProperties> XBreakpoint<T> addBreakpoint(XBreakpointType<XBreakpoint<T>, T> type, T properties) {
    return add(new XBreakpointBase<>(this, type, properties));
  }

  /**
   * The platform announces a new breakpoint on its breakpoint-listener topic and saves it with the
   * project; this stub calls breakpointAdded on each running session directly and keeps the list
   * in memory only.
   */
  private <B extends XBreakpoint<?>> B add(B breakpoint) {
    myBreakpoints.add(breakpoint);
    for (XDebugSessionImpl session : myDebuggerManager.getSessions()) session.breakpointAdded(breakpoint);
    return breakpoint;
  }

  @Override
  public void removeBreakpoint(XBreakpoint<?> breakpoint) {
    if (!myBreakpoints.remove(breakpoint)) return;
    for (XDebugSessionImpl session : myDebuggerManager.getSessions()) session.breakpointRemoved(breakpoint);
  }

  void breakpointChanged(XBreakpoint<?> breakpoint) {
    if (!myBreakpoints.contains(breakpoint)) return;
    for (XDebugSessionImpl session : myDebuggerManager.getSessions()) {
      session.breakpointRemoved(breakpoint);
      session.breakpointAdded(breakpoint);
    }
  }

  @Override
  public XBreakpoint<?>[] getAllBreakpoints() {
    return myBreakpoints.toArray(new XBreakpoint<?>[0]);
  }
}
