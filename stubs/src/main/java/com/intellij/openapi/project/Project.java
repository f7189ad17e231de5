// Stand-in for the host IDE's Project.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Condition;

public interface Project extends ComponentManager {
  String getName();

  String getBasePath();

  boolean isDefault();

  /** True once the project is disposed: the expiry condition of work queued for it. */
  default Condition<?> getDisposed() {
    return ignored -> isDisposed();
  }
}
