// Stand-in for the IDE's DumbService. The stand-in computes its indexes when they are queried, so
// a project is never in dumb mode and every extension may run.
package com.intellij.openapi.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DumbService {
  public DumbService(Project project) {
  }

  public static DumbService getInstance(Project project) {
    return project.getService(DumbService.class);
  }

  public <T> List<T> filterByDumbAwareness(Collection<? extends T> collection) {
    return new ArrayList<>(collection);
  }
}
