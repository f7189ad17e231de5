// Stand-in for the host IDE's ProjectManager: opens a folder as a project.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.startup.ProjectActivityKt;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ProjectManager {
  private final List<Project> myOpenProjects = new ArrayList<>();

  public static ProjectManager getInstance() {
    return ApplicationManager.getApplication().getService(ProjectManager.class);
  }

  public Project loadAndOpenProject(String path) {
    // No project files are read; the project is only the normalized absolute path, while the
    // platform loads the folder's project configuration.
    ProjectImpl project = new ProjectImpl(Path.of(path).toAbsolutePath().normalize());
    myOpenProjects.add(project);
    ProjectActivityKt.runPostStartupActivities(project);
    return project;
  }

  public Project[] getOpenProjects() {
    return myOpenProjects.toArray(new Project[0]);
  }
}
