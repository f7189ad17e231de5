// Stand-in for the host IDE's AnActionEvent: the project an action runs in.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final Project myProject;

  public AnActionEvent(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}
