// Stand-in for the IDE's Java debugger manager: starts a debug session from an environment. The
// session's process connects to the JVM through the JDK's JDI (see DebugProcessImpl).
package com.intellij.debugger;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class DebuggerManagerEx {
  private final Project myProject;

  public DebuggerManagerEx(Project project) {
    myProject = project;
  }

  public static DebuggerManagerEx getInstanceEx(Project project) {
    return project.getService(DebuggerManagerEx.class);
  }

  /** Returns the new session at once; its process connects to the JVM on its manager thread. */
  public DebuggerSession attachVirtualMachine(DebugEnvironment environment) throws ExecutionException {
    DebugProcessImpl process = new DebugProcessImpl(myProject);
    process.attachVirtualMachine(environment);
    return new DebuggerSession(process, environment.getSessionName());
  }
}
