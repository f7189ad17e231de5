// Stand-in for the host IDE's Project.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
  String getName();

  String getBasePath();

  boolean isDefault();

  boolean isOpen();
}
