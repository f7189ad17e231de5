// Stand-in for the IDE's Java debugger: a command run on a debug process's manager thread.
package com.intellij.debugger.engine.events;

import com.intellij.debugger.impl.PrioritizedTask;

public abstract class DebuggerCommandImpl implements PrioritizedTask {
  protected DebuggerCommandImpl(Priority priority) {}

  protected abstract void action() throws Exception;

  /** Called instead of action() for a command that will not run (the stand-in runs them all). */
  protected void commandCancelled() {}

  /** Runs the command; called by the manager thread. */
  public final void run() throws Exception {
    action();
  }
}
