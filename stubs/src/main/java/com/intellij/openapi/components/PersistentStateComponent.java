// Stand-in for the host IDE's PersistentStateComponent: a service whose state is saved and loaded
// back by the service container (see ComponentManagerImpl).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
