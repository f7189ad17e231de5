// Stand-in for the host IDE's ComponentManager: the owner of services and extensions.
package com.intellij.openapi.components;

import com.intellij.openapi.extensions.ExtensionsArea;

public interface ComponentManager {
  <T> T getService(Class<T> serviceClass);

  ExtensionsArea getExtensionArea();

  boolean isDisposed();
}
