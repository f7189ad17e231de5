// Stand-in for the IDE's ExecutorAction: the action of a run line marker that runs the element's
// configuration with one executor ("Run", "Debug", ...). The stand-in has no run configurations, so
// performing it fails.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ExecutorAction extends AnAction {
  public ExecutorAction(String executorId) {
    super(executorId);
  }

  /** One action per executor the stand-in knows: Run and Debug. */
  public static AnAction[] getActions() {
    return new AnAction[]{new ExecutorAction("Run"), new ExecutorAction("Debug")};
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    throw new UnsupportedOperationException("The stand-in has no run configurations to run with " + getTemplateText());
  }
}
