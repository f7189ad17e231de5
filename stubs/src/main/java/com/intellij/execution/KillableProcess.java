// Stand-in for the host IDE's KillableProcess: a process that can be killed forcibly.
package com.intellij.execution;

public interface KillableProcess {
  boolean canKillProcess();

  void killProcess();
}
