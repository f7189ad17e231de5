// Stand-in for the host IDE's Application.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  void runWriteAction(Runnable action);

  <T> T runReadAction(Computable<T> computation);

  boolean isReadAccessAllowed();

  boolean isDispatchThread();

  boolean isUnitTestMode();

  void saveSettings();
}
