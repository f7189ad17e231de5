// Stand-in for the IDE's Java debugger: what a debug session is started from.
package com.intellij.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RemoteConnection;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.psi.search.GlobalSearchScope;

public interface DebugEnvironment {
  ExecutionResult createExecutionResult() throws ExecutionException;

  GlobalSearchScope getSearchScope();

  boolean isRemote();

  RemoteConnection getRemoteConnection();

  /** How long, in milliseconds, the connection to the JVM may take. */
  long getPollTimeout();

  String getSessionName();

  Sdk getRunJre();
}
