// Stand-in for the host IDE's debugger manager (a project service): the breakpoint manager and the
// sessions started through newSessionBuilder, each an XDebugSessionImpl.
package com.intellij.xdebugger.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionBuilder;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSessionStartedResult;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sessions are handed straight to the breakpoint manager through getSessions; the platform's
 * manager reports session starts and stops to listeners on its message bus instead.
 */
public class XDebuggerManagerImpl extends XDebuggerManager {
  private final Project myProject;
  private final XBreakpointManagerImpl myBreakpointManager = new XBreakpointManagerImpl(this);
  private final List<XDebugSessionImpl> mySessions = new CopyOnWriteArrayList<>();

  public XDebuggerManagerImpl(Project project) {
    myProject = project;
  }

  @Override
  public XBreakpointManagerImpl getBreakpointManager() {
    return myBreakpointManager;
  }

  @Override
  public XDebugSession[] getDebugSessions() {
    return mySessions.toArray(new XDebugSession[0]);
  }

  /** Stand-in only: the running sessions, for the breakpoint manager. */
  public List<XDebugSessionImpl> getSessions() {
    return mySessions;
  }

  void sessionStarted(XDebugSessionImpl session) {
    mySessions.add(session);
  }

  void sessionStopped(XDebugSessionImpl session) {
    mySessions.remove(session);
  }

  @Override
  public XDebugSessionBuilder newSessionBuilder(XDebugProcessStarter starter) {
    return new XDebugSessionBuilder() {
      private String mySessionName = "Debug";
      private boolean myShowTab = true;

      @Override
      public XDebugSessionBuilder sessionName(String sessionName) {
        mySessionName = sessionName;
        return this;
      }

      @Override
      public XDebugSessionBuilder showTab(boolean showTab) {
        myShowTab = showTab;
        return this;
      }

      @Override
      public XSessionStartedResult startSession() throws ExecutionException {
        XDebugSessionImpl session = new XDebugSessionImpl(myProject, XDebuggerManagerImpl.this, mySessionName);
        session.start(starter, myShowTab);
        return new XSessionStartedResult(session);
      }
    };
  }
}
