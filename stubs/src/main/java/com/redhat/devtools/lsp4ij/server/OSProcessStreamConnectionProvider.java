// Stand-in for LSP4IJ's OSProcessStreamConnectionProvider: starts the command line and speaks
// LSP over the process's stdin and stdout.
package com.redhat.devtools.lsp4ij.server;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class OSProcessStreamConnectionProvider implements StreamConnectionProvider {
  private final GeneralCommandLine myCommandLine;
  private Process myProcess;

  public OSProcessStreamConnectionProvider(GeneralCommandLine commandLine) {
    myCommandLine = commandLine;
  }

  public GeneralCommandLine getCommandLine() {
    return myCommandLine;
  }

  /** Stand-in only: the started process's id. */
  public long getPid() {
    return myProcess.pid();
  }

  @Override
  public void start() throws CannotStartProcessException {
    try {
      myProcess = myCommandLine.createProcess();
    }
    catch (ExecutionException e) {
      throw new CannotStartProcessException(e.getMessage(), e);
    }
  }

  @Override
  public InputStream getInputStream() {
    return myProcess.getInputStream();
  }

  @Override
  public OutputStream getOutputStream() {
    return myProcess.getOutputStream();
  }

  @Override
  public void stop() {
    if (myProcess == null) return;
    try {
      // A server told to exit ends by itself; one that doesn't is ended.
      if (!myProcess.waitFor(2, TimeUnit.SECONDS)) myProcess.destroy();
    }
    catch (InterruptedException e) {
      myProcess.destroy();
      Thread.currentThread().interrupt();
    }
  }
}
