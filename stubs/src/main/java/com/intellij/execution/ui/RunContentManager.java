// Stand-in for the host IDE's RunContentManager (a project service): the Run and Debug tool
// windows; it keeps which run content was brought to the front, in order.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RunContentManager {
  private final List<String> myBroughtToFront = new CopyOnWriteArrayList<>();

  public static RunContentManager getInstance(Project project) {
    return project.getService(RunContentManager.class);
  }

  public void toFrontRunContent(Executor executor, ProcessHandler handler) {
    myBroughtToFront.add(executor + " window");
  }

  /** Stand-in only: the tool windows brought to the front, in order. */
  public List<String> getBroughtToFront() {
    return myBroughtToFront;
  }
}
