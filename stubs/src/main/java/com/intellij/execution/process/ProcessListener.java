// Stand-in for the host IDE's ProcessListener: told when a ProcessHandler starts, prints and ends.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessListener {
  default void startNotified(ProcessEvent event) {}

  default void onTextAvailable(ProcessEvent event, Key outputType) {}

  default void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {}

  default void processTerminated(ProcessEvent event) {}
}
