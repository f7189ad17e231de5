// Stand-in for the IDE's Java debugger: a debug process that connects to a JVM over JDWP with the
// JDK's JDI (the socket attaching connector), on its manager thread. The connection (the JDWP
// handshake) is made as soon as the process is created; once the process handler is started the
// JVM is resumed and the process counts as attached. Stopping it disposes of the JDI connection
// (the JVM runs on) or ends the JVM; a JVM that disconnects detaches the process.
package com.intellij.debugger.engine;

import com.intellij.debugger.DebugEnvironment;
import com.intellij.debugger.engine.events.DebuggerCommandImpl;
import com.intellij.debugger.impl.PrioritizedTask;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RemoteConnection;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DebugProcessImpl implements DebugProcess {
  private final List<DebugProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final DebuggerManagerThreadImpl myManagerThread = new DebuggerManagerThreadImpl();
  private final CountDownLatch myDetachDone = new CountDownLatch(1);
  private volatile ProcessHandler myProcessHandler;
  private volatile VirtualMachine myVm;
  private volatile boolean myAttached;
  private volatile boolean myDetaching;
  private volatile boolean myIsDetached;

  public DebugProcessImpl(Project project) {}

  /** Builds the environment's execution result and schedules the connection to its JVM. */
  public void attachVirtualMachine(DebugEnvironment environment) throws ExecutionException {
    ExecutionResult result = environment.createExecutionResult();
    myProcessHandler = result.getProcessHandler();
    if (myProcessHandler instanceof RemoteDebugProcessHandler) {
      ((RemoteDebugProcessHandler)myProcessHandler).setDebugProcess(this);
    }
    RemoteConnection connection = environment.getRemoteConnection();
    schedule(() -> connect(connection, environment.getPollTimeout()));
    myProcessHandler.addProcessListener(new ProcessListener() {
      @Override
      public void startNotified(ProcessEvent event) {
        schedule(DebugProcessImpl.this::resume);
      }
    });
  }

  private void connect(RemoteConnection connection, long timeoutMs) {
    AttachingConnector connector = Bootstrap.virtualMachineManager().attachingConnectors().stream()
      .filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().orElseThrow();
    Map<String, Connector.Argument> arguments = connector.defaultArguments();
    arguments.get("hostname").setValue(connection.getHostName());
    arguments.get("port").setValue(connection.getAddress());
    arguments.get("timeout").setValue(String.valueOf(timeoutMs));
    try {
      myVm = connector.attach(arguments);
      Thread events = new Thread(this::readEvents, "JDI events (stand-in)");
      events.setDaemon(true);
      events.start();
    } catch (Exception e) {
      String message = "Cannot connect to the JVM at " + connection.getHostName() + ":" + connection.getAddress() + ": " + e.getMessage();
      ExecutionException exception = new ExecutionException(message, e);
      for (DebugProcessListener listener : myListeners) listener.attachException(null, exception, connection);
      detached(false);
    }
  }

  /** Reads the JVM's events until it disconnects (it ended, or the debugger left): then the process detaches. */
  private void readEvents() {
    try {
      while (true) myVm.eventQueue().remove(); // a JVM that waits for its debugger stays suspended until resume()
    } catch (VMDisconnectedException | InterruptedException e) {
      schedule(() -> detached(false));
    }
  }

  private void resume() {
    VirtualMachine vm = myVm;
    if (vm == null || myAttached) return;
    vm.resume();
    myAttached = true;
    for (DebugProcessListener listener : myListeners) listener.processAttached(this);
  }

  private void schedule(Runnable action) {
    myManagerThread.schedule(new DebuggerCommandImpl(PrioritizedTask.Priority.NORMAL) {
      @Override
      protected void action() {
        action.run();
      }
    });
  }

  /** Detaches from the JVM, or ends it when forceTerminateVM; the listeners are told once done. */
  public void stop(boolean forceTerminateVM) {
    if (isDetached() || myDetaching) return;
    myDetaching = true;
    schedule(() -> {
      VirtualMachine vm = myVm;
      try {
        if (vm != null && forceTerminateVM) vm.exit(1);
        else if (vm != null) vm.dispose();
      } catch (RuntimeException ignored) {
        // The JVM is already gone.
      }
      detached(true);
    });
  }

  private void detached(boolean closedByUser) {
    if (isDetached()) return;
    myIsDetached = true;
    myAttached = false;
    myDetaching = false;
    for (DebugProcessListener listener : myListeners) listener.processDetached(this, closedByUser);
    myDetachDone.countDown();
  }

  public DebuggerManagerThreadImpl getManagerThread() {
    return myManagerThread;
  }

  @Override
  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  public boolean isAttached() {
    return myAttached;
  }

  public boolean isDetached() {
    return myIsDetached;
  }

  public boolean isDetaching() {
    return myDetaching;
  }

  public void addDebugProcessListener(DebugProcessListener listener) {
    myListeners.add(listener);
  }

  /** The listener is removed when parentDisposable is disposed. */
  public void addDebugProcessListener(DebugProcessListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> removeDebugProcessListener(listener));
  }

  public void removeDebugProcessListener(DebugProcessListener listener) {
    myListeners.remove(listener);
  }

  /** Waits until the process has detached and told its listeners; false after the timeout. */
  public boolean waitFor(long timeoutMs) {
    try {
      return myDetachDone.await(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
