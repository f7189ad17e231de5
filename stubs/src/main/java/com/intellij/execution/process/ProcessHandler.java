// Stand-in for the host IDE's ProcessHandler: the life of a process as the IDE sees it. Listeners
// are told when it starts (startNotify), prints (notifyTextAvailable), is about to end
// (destroyProcess/detachProcess) and has ended (notifyProcessTerminated/notifyProcessDetached, once).
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ProcessHandler {
  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch myTerminated = new CountDownLatch(1);
  private volatile boolean myTerminating;
  private volatile boolean myDetached;
  private volatile Integer myExitCode;
  private volatile boolean myStartNotified;

  protected abstract void destroyProcessImpl();

  protected abstract void detachProcessImpl();

  public abstract boolean detachIsDefault();

  public abstract OutputStream getProcessInput();

  public void addProcessListener(ProcessListener listener) {
    myListeners.add(listener);
  }

  public void startNotify() {
    myStartNotified = true;
    for (ProcessListener listener : myListeners) listener.startNotified(new ProcessEvent(this, null, 0));
  }

  public void destroyProcess() {
    // Runs at once, even before startNotify; the IDE holds destroy, detach and the end notices
    // back until startNotify has run.
    if (!beginTermination(true)) return;
    destroyProcessImpl();
  }

  public void detachProcess() {
    if (!beginTermination(false)) return;
    detachProcessImpl();
  }

  private synchronized boolean beginTermination(boolean willBeDestroyed) {
    if (myTerminating || isProcessTerminated()) return false;
    myTerminating = true;
    for (ProcessListener listener : myListeners) {
      listener.processWillTerminate(new ProcessEvent(this, null, 0), willBeDestroyed);
    }
    return true;
  }

  public void notifyTextAvailable(String text, Key outputType) {
    for (ProcessListener listener : myListeners) listener.onTextAvailable(new ProcessEvent(this, text, 0), outputType);
  }

  protected void notifyProcessTerminated(int exitCode) {
    end(exitCode, false);
  }

  protected void notifyProcessDetached() {
    end(0, true);
  }

  private void end(int exitCode, boolean detached) {
    synchronized (this) {
      if (isProcessTerminated()) return;
      myTerminating = true;
      myDetached = detached;
      if (!detached) myExitCode = exitCode;
    }
    for (ProcessListener listener : myListeners) listener.processTerminated(new ProcessEvent(this, null, exitCode));
    myTerminated.countDown();
  }

  public boolean isStartNotified() {
    return myStartNotified;
  }

  public boolean isProcessTerminated() {
    return myTerminated.getCount() == 0 || myExitCode != null || myDetached;
  }

  public boolean isProcessTerminating() {
    return myTerminating && !isProcessTerminated();
  }

  /** The exit code once the process ended, null while it runs or when it was detached. */
  public Integer getExitCode() {
    return myExitCode;
  }

  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return myTerminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
