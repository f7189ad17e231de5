// Stand-in for the host IDE's AnActionEvent: the project and context data an action runs with.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final Project myProject;

  private final DataContext myDataContext;

  private final Presentation myPresentation = new Presentation(null);

  public AnActionEvent(Project project) {
    this(project, DataContext.EMPTY_CONTEXT);
  }

  public AnActionEvent(Project project, DataContext dataContext) {
    myProject = project;
    myDataContext = dataContext;
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(myDataContext);
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public Project getProject() {
    return myProject;
  }
}
