// Stand-in for the IDE's Java debugger: the process handler of a JVM reached over JDWP. Detaching
// (the default) or destroying it stops its debug process, which detaches from the JVM or ends it;
// the handler ends when the debug process has detached.
package com.intellij.debugger.engine;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import java.io.OutputStream;

public class RemoteDebugProcessHandler extends ProcessHandler {
  private volatile DebugProcessImpl myDebugProcess;

  public RemoteDebugProcessHandler(Project project) {}

  void setDebugProcess(DebugProcessImpl debugProcess) {
    myDebugProcess = debugProcess;
    debugProcess.addDebugProcessListener(new DebugProcessListener() {
      @Override
      public void processDetached(DebugProcess process, boolean closedByUser) {
        notifyProcessDetached();
      }
    });
  }

  @Override
  protected void destroyProcessImpl() {
    stopDebugProcess(true);
  }

  @Override
  protected void detachProcessImpl() {
    stopDebugProcess(false);
  }

  private void stopDebugProcess(boolean terminateVm) {
    DebugProcessImpl process = myDebugProcess;
    if (process != null) process.stop(terminateVm);
    else notifyProcessDetached();
  }

  @Override
  public boolean detachIsDefault() {
    return true;
  }

  @Override
  public OutputStream getProcessInput() {
    return null;
  }
}
