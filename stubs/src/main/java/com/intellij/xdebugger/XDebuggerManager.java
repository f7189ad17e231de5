// Stand-in for the host IDE's XDebuggerManager: the project's debug sessions and breakpoints.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;

public abstract class XDebuggerManager {
  public static XDebuggerManager getInstance(Project project) {
    return project.getService(XDebuggerManager.class);
  }

  public abstract XBreakpointManager getBreakpointManager();

  public abstract XDebugSession[] getDebugSessions();

  public abstract XDebugSessionBuilder newSessionBuilder(XDebugProcessStarter starter);
}
