// Stand-in for the host IDE's ProcessInfo: one entry of a process list.
package com.intellij.execution.process;

import java.util.Optional;

public class ProcessInfo {
  private final int myPid;
  private final String myCommandLine;
  private final String myExecutableName;
  private final String myExecutablePath;

  /**
   * args is dropped; the IDE's class keeps it and returns it from getArgs.
   */
  public ProcessInfo(int pid, String commandLine, String executableName, String args, String executablePath) {
    myPid = pid;
    myCommandLine = commandLine;
    myExecutableName = executableName;
    myExecutablePath = executablePath;
  }

  public int getPid() {
    return myPid;
  }

  public String getCommandLine() {
    return myCommandLine;
  }

  public String getExecutableName() {
    return myExecutableName;
  }

  public Optional<String> getExecutableCannonicalPath() {
    return Optional.ofNullable(myExecutablePath);
  }
}
