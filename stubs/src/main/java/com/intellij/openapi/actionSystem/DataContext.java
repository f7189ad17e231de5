// Stand-in for the IDE's DataContext: the context data (project, file, ...) an action runs with.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  DataContext EMPTY_CONTEXT = dataId -> null;

  Object getData(String dataId);
}
