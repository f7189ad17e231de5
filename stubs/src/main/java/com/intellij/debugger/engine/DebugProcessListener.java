// Stand-in for the IDE's Java debugger: told when a debug process attaches, fails to, or detaches.
package com.intellij.debugger.engine;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RemoteConnection;
import com.intellij.execution.configurations.RunProfileState;

public interface DebugProcessListener {
  default void processAttached(DebugProcess process) {}

  default void attachException(RunProfileState state, ExecutionException exception, RemoteConnection remoteConnection) {}

  default void processDetached(DebugProcess process, boolean closedByUser) {}
}
