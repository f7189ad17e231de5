// Stand-in for the host IDE's debug session: started from an XDebugProcessStarter, it registers
// the project's breakpoints with the process's handlers, builds the UI (a RunnerLayoutUiImpl with
// the frames view, the process's console and its extra tabs), records what the process reports
// (stops, breakpoint hits, verified and invalid breakpoints, resumes) and hands the user's resume,
// step, pause, run-to-position and stop to the process.
package com.intellij.xdebugger.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.impl.RunnerLayoutUiImpl;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.SuspendPolicy;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.swing.JPanel;

public class XDebugSessionImpl implements XDebugSession {
  private final Project myProject;
  private final XDebuggerManagerImpl myManager;
  private final String myName;
  private final List<XDebugSessionListener> myListeners = new CopyOnWriteArrayList<>();
  private final List<String> myEvents = new CopyOnWriteArrayList<>();
  private final Map<XLineBreakpoint<?>, String> myBreakpointStates = new ConcurrentHashMap<>();
  private final List<Consumer<? super RunnerLayoutUi>> myUiReadyActions = new ArrayList<>();
  private XDebugProcess myProcess;
  private ExecutionConsole myConsole;
  private RunnerLayoutUiImpl myUi;
  private XSuspendContext mySuspendContext;
  private XExecutionStack myCurrentStack;
  private XStackFrame myCurrentFrame;
  private boolean myStopped;

  XDebugSessionImpl(Project project, XDebuggerManagerImpl manager, String name) {
    myProject = project;
    myManager = manager;
    myName = name;
  }

  void start(XDebugProcessStarter starter, boolean showTab) throws ExecutionException {
    myProcess = starter.start(this);
    myManager.sessionStarted(this);
    for (XBreakpoint<?> breakpoint : myManager.getBreakpointManager().getAllBreakpoints()) {
      breakpointAdded(breakpoint);
    }
    myProcess.sessionInitialized();
    myConsole = myProcess.createConsole();
    if (!showTab) return;
    RunnerLayoutUiImpl ui = new RunnerLayoutUiImpl();
    ui.addContent(ui.createContent("DebuggerView", new JPanel(), "Debugger", null, null));
    if (myConsole != null) ui.addContent(ui.createContent("ConsoleContent", new JPanel(), "Console", null, null));
    myProcess.createTabLayouter().registerAdditionalContent(ui);
    List<Consumer<? super RunnerLayoutUi>> actions;
    synchronized (this) {
      myUi = ui;
      actions = new ArrayList<>(myUiReadyActions);
      myUiReadyActions.clear();
    }
    for (Consumer<? super RunnerLayoutUi> action : actions) action.accept(ui);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void forEachHandler(XBreakpoint<?> breakpoint, Consumer<XBreakpointHandler> action) {
    if (myProcess == null || isStopped()) return;
    for (XBreakpointHandler<?> handler : myProcess.getBreakpointHandlers()) {
      if (handler.getBreakpointTypeClass().isInstance(breakpoint.getType())) action.accept(handler);
    }
  }

  /** Called by the breakpoint manager for a breakpoint added (or changed) while the session runs. */
  @SuppressWarnings("unchecked")
  public void breakpointAdded(XBreakpoint<?> breakpoint) {
    if (breakpoint.isEnabled()) forEachHandler(breakpoint, handler -> handler.registerBreakpoint(breakpoint));
  }

  /** Called by the breakpoint manager for a breakpoint removed (or changed) while the session runs. */
  @SuppressWarnings("unchecked")
  public void breakpointRemoved(XBreakpoint<?> breakpoint) {
    myBreakpointStates.remove(breakpoint);
    forEachHandler(breakpoint, handler -> handler.unregisterBreakpoint(breakpoint, false));
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public XDebugProcess getDebugProcess() {
    return myProcess;
  }

  @Override
  public String getSessionName() {
    return myName;
  }

  @Override
  public synchronized boolean isStopped() {
    return myStopped;
  }

  @Override
  public synchronized boolean isSuspended() {
    return mySuspendContext != null;
  }

  @Override
  public synchronized XSuspendContext getSuspendContext() {
    return mySuspendContext;
  }

  @Override
  public synchronized XStackFrame getCurrentStackFrame() {
    return myCurrentFrame;
  }

  @Override
  public synchronized XSourcePosition getCurrentPosition() {
    return myCurrentFrame == null ? null : myCurrentFrame.getSourcePosition();
  }

  @Override
  public ExecutionConsole getConsoleView() {
    return myConsole;
  }

  /** Stand-in only: the session's UI, null until it is built (or when the session shows no tab). */
  public synchronized RunnerLayoutUiImpl getUi() {
    return myUi;
  }

  @Override
  public void positionReached(XSuspendContext suspendContext) {
    paused(suspendContext, "paused");
  }

  @Override
  public boolean breakpointReached(XBreakpoint<?> breakpoint, String evaluatedLogExpression, XSuspendContext suspendContext) {
    // A hit and its log text go only to the event list here; the IDE's session prints the log
    // output to the debug console.
    String hit = "breakpoint hit: " + breakpoint + (evaluatedLogExpression == null ? "" : " log: " + evaluatedLogExpression);
    if (breakpoint.getSuspendPolicy() == SuspendPolicy.NONE) {
      myEvents.add(hit);
      return false;
    }
    paused(suspendContext, hit);
    return true;
  }

  private void paused(XSuspendContext suspendContext, String event) {
    synchronized (this) {
      mySuspendContext = suspendContext;
      myCurrentStack = suspendContext.getActiveExecutionStack();
      myCurrentFrame = myCurrentStack == null ? null : myCurrentStack.getTopFrame();
      XSourcePosition position = myCurrentFrame == null ? null : myCurrentFrame.getSourcePosition();
      myEvents.add(event + " at " + (position == null ? "<no source>" : position));
      notifyAll();
    }
    for (XDebugSessionListener listener : myListeners) listener.sessionPaused();
  }

  @Override
  public void sessionResumed() {
    if (clearSuspended()) {
      myEvents.add("resumed");
      for (XDebugSessionListener listener : myListeners) listener.sessionResumed();
    }
  }

  private synchronized boolean clearSuspended() {
    boolean wasSuspended = mySuspendContext != null;
    mySuspendContext = null;
    myCurrentStack = null;
    myCurrentFrame = null;
    return wasSuspended;
  }

  /** Leaves the paused state for a user command; the context the process gets, or null when not paused. */
  private XSuspendContext leavePause(String command) {
    XSuspendContext context = getSuspendContext();
    myEvents.add(command);
    if (context != null) {
      clearSuspended();
      for (XDebugSessionListener listener : myListeners) listener.sessionResumed();
    }
    return context;
  }

  @Override
  public void setBreakpointVerified(XLineBreakpoint<?> breakpoint) {
    // Only a state string is kept here; the IDE's session also updates the breakpoint's gutter
    // icon to show it as verified.
    myBreakpointStates.put(breakpoint, "verified");
  }

  @Override
  public void setBreakpointInvalid(XLineBreakpoint<?> breakpoint, String errorMessage) {
    myBreakpointStates.put(breakpoint, "invalid: " + errorMessage);
  }

  /** Stand-in only: what the process reported for the breakpoint, "verified" or "invalid: <message>"; null for nothing yet. */
  public String getBreakpointState(XLineBreakpoint<?> breakpoint) {
    return myBreakpointStates.get(breakpoint);
  }

  @Override
  public void resume() {
    XSuspendContext context = leavePause("resume");
    myProcess.resume(context);
  }

  @Override
  public void pause() {
    myEvents.add("pause");
    myProcess.startPausing();
  }

  @Override
  public void stepOver(boolean ignoreBreakpoints) {
    // ignoreBreakpoints is not used here; the IDE's session turns breakpoints off while such a
    // step runs.
    myProcess.startStepOver(leavePause("step over"));
  }

  @Override
  public void stepInto() {
    myProcess.startStepInto(leavePause("step into"));
  }

  @Override
  public void stepOut() {
    myProcess.startStepOut(leavePause("step out"));
  }

  @Override
  public void runToPosition(XSourcePosition position, boolean ignoreBreakpoints) {
    // ignoreBreakpoints is not used here, unlike the IDE's session, which disables breakpoints
    // until the target position is reached.
    XSuspendContext context = leavePause("run to " + position);
    myProcess.runToPosition(position, context);
  }

  @Override
  public void stop() {
    // The stop completes at once here and calls the process's stop itself; the IDE's session only
    // ends or detaches the process handler and finishes stopping once the process terminates.
    synchronized (this) {
      if (myStopped) return;
      myStopped = true;
      mySuspendContext = null;
      myCurrentStack = null;
      myCurrentFrame = null;
      notifyAll();
    }
    myEvents.add("stop");
    myProcess.stop();
    ProcessHandler handler = myProcess.getProcessHandler();
    if (handler != null && !handler.isProcessTerminated()) {
      if (handler.detachIsDefault()) handler.detachProcess(); else handler.destroyProcess();
    }
    if (myUi != null) myUi.dispose();
    myManager.sessionStopped(this);
    for (XDebugSessionListener listener : myListeners) listener.sessionStopped();
  }

  @Override
  public void addSessionListener(XDebugSessionListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeSessionListener(XDebugSessionListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public void runWhenUiReady(Consumer<? super RunnerLayoutUi> action) {
    RunnerLayoutUi ui;
    synchronized (this) {
      ui = myUi;
      if (ui == null) {
        myUiReadyActions.add(action);
        return;
      }
    }
    action.accept(ui);
  }

  /** Stand-in only: what the process reported and the user asked for, in order. */
  public List<String> getEvents() {
    return myEvents;
  }

  /** Stand-in only: waits until the session is paused or stopped; whether it is paused. */
  public synchronized boolean waitForPause(long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (mySuspendContext == null && !myStopped) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) break;
      wait(left);
    }
    return mySuspendContext != null;
  }

  /** Stand-in only: waits until the session has stopped; whether it has. */
  public synchronized boolean waitForStop(long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!myStopped) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) break;
      wait(left);
    }
    return myStopped;
  }

  @Override
  public String toString() {
    return myName;
  }
}
