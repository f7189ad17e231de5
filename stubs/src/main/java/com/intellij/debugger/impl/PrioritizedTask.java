// Stand-in for the IDE's Java debugger: priorities of the manager thread's commands (the stand-in
// runs them in the order they are scheduled).
package com.intellij.debugger.impl;

public interface PrioritizedTask {
  enum Priority { HIGH, NORMAL, LOW }
}
