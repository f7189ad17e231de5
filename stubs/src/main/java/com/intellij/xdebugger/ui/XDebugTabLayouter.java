// Stand-in for the host IDE's XDebugTabLayouter: lets a debug process add tabs to its session's UI.
package com.intellij.xdebugger.ui;

import com.intellij.execution.ui.RunnerLayoutUi;

public abstract class XDebugTabLayouter {
  public void registerAdditionalContent(RunnerLayoutUi ui) {
  }
}
