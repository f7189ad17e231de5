// Stand-in for the IDE's ProjectRootManager: no SDKs are configured here, so a project has none.
package com.intellij.openapi.roots;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

@Service(Service.Level.PROJECT)
public final class ProjectRootManager {
  public static ProjectRootManager getInstance(Project project) {
    return project.getService(ProjectRootManager.class);
  }

  public Sdk getProjectSdk() {
    return null;
  }
}
