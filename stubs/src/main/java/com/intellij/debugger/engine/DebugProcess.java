// Stand-in for the IDE's Java debugger: a debug process as its listeners see it.
package com.intellij.debugger.engine;

import com.intellij.execution.process.ProcessHandler;

public interface DebugProcess {
  ProcessHandler getProcessHandler();
}
