// Stand-in for the host IDE's Executor: a way of running a configuration (run, debug).
package com.intellij.execution;

public class Executor {
  private final String myId;

  public Executor(String id) {
    myId = id;
  }

  @Override
  public String toString() {
    return myId;
  }
}
