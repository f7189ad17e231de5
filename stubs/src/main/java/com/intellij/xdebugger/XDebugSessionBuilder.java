// Stand-in for the host IDE's XDebugSessionBuilder: names and starts a new session.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;

public interface XDebugSessionBuilder {
  XDebugSessionBuilder sessionName(String sessionName);

  XDebugSessionBuilder showTab(boolean showTab);

  XSessionStartedResult startSession() throws ExecutionException;
}
