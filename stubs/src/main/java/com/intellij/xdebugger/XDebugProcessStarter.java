// Stand-in for the host IDE's XDebugProcessStarter: creates the debug process of a new session.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;

public abstract class XDebugProcessStarter {
  public abstract XDebugProcess start(XDebugSession session) throws ExecutionException;
}
