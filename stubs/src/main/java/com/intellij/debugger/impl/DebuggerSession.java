// Stand-in for the IDE's Java debugger: a session around one debug process.
package com.intellij.debugger.impl;

import com.intellij.debugger.engine.DebugProcessImpl;

public class DebuggerSession {
  private final DebugProcessImpl myProcess;
  private final String mySessionName;

  public DebuggerSession(DebugProcessImpl process, String sessionName) {
    myProcess = process;
    mySessionName = sessionName;
  }

  public DebugProcessImpl getProcess() {
    return myProcess;
  }

  public String getSessionName() {
    return mySessionName;
  }

  /** Ends the session: a process still connected is detached from the JVM. */
  public void dispose() {
    myProcess.stop(false);
  }
}
