// Stand-in for the host IDE's XDebugSessionListener: told when the session pauses, resumes and stops.
package com.intellij.xdebugger;

public interface XDebugSessionListener {
  default void sessionPaused() {
  }

  default void sessionResumed() {
  }

  default void sessionStopped() {
  }
}
