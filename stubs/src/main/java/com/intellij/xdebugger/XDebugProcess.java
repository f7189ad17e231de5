// Stand-in for the host IDE's XDebugProcess: the debugger engine behind a session. The session
// (see impl.XDebugSessionImpl) registers its breakpoint handlers, asks it for a console and tabs,
// and calls its resume, step, pause, run-to-position and stop.
package com.intellij.xdebugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XDropFrameHandler;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import com.intellij.xdebugger.ui.XDebugTabLayouter;

public abstract class XDebugProcess {
  private final XDebugSession mySession;

  protected XDebugProcess(XDebugSession session) {
    mySession = session;
  }

  public final XDebugSession getSession() {
    return mySession;
  }

  public abstract XDebuggerEditorsProvider getEditorsProvider();

  public XBreakpointHandler<?>[] getBreakpointHandlers() {
    return new XBreakpointHandler<?>[0];
  }

  /** Called once the session has registered the breakpoints with the handlers. */
  public void sessionInitialized() {
  }

  public void startPausing() {
  }

  public void startStepOver(XSuspendContext context) {
  }

  public void startStepInto(XSuspendContext context) {
  }

  public void startStepOut(XSuspendContext context) {
  }

  public void resume(XSuspendContext context) {
  }

  public void runToPosition(XSourcePosition position, XSuspendContext context) {
  }

  public abstract void stop();

  public final ProcessHandler getProcessHandler() {
    return doGetProcessHandler();
  }

  protected ProcessHandler doGetProcessHandler() {
    return null;
  }

  /** The session's console; null for none. */
  public ExecutionConsole createConsole() {
    return null;
  }

  public XDebugTabLayouter createTabLayouter() {
    return new XDebugTabLayouter() {
    };
  }

  public XSmartStepIntoHandler<?> getSmartStepIntoHandler() {
    return null;
  }

  public XDropFrameHandler getDropFrameHandler() {
    return null;
  }
}
