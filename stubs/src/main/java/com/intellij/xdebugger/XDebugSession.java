// Stand-in for the host IDE's XDebugSession: one debugging session as the IDE shows it. Its
// process reports where the debuggee stopped (positionReached, breakpointReached) and that it
// resumed; the user's resume, step, pause, run-to-position and stop go to the process. See
// impl.XDebugSessionImpl.
package com.intellij.xdebugger;

import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import java.util.function.Consumer;

public interface XDebugSession {
  Project getProject();

  XDebugProcess getDebugProcess();

  String getSessionName();

  boolean isStopped();

  boolean isSuspended();

  XSuspendContext getSuspendContext();

  XStackFrame getCurrentStackFrame();

  XSourcePosition getCurrentPosition();

  ExecutionConsole getConsoleView();

  void positionReached(XSuspendContext suspendContext);

  /** Returns whether the session stopped (false for a breakpoint that does not suspend). */
  boolean breakpointReached(XBreakpoint<?> breakpoint, String evaluatedLogExpression, XSuspendContext suspendContext);

  void sessionResumed();

  void setBreakpointVerified(XLineBreakpoint<?> breakpoint);

  void setBreakpointInvalid(XLineBreakpoint<?> breakpoint, String errorMessage);

  void resume();

  void pause();

  void stepOver(boolean ignoreBreakpoints);

  void stepInto();

  void stepOut();

  void runToPosition(XSourcePosition position, boolean ignoreBreakpoints);

  void stop();

  void addSessionListener(XDebugSessionListener listener);

  void removeSessionListener(XDebugSessionListener listener);

  void runWhenUiReady(Consumer<? super RunnerLayoutUi> action);
}
