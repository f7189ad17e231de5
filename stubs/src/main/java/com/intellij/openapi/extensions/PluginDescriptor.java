// Stand-in for the host IDE's PluginDescriptor.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
  PluginId getPluginId();

  String getName();

  ClassLoader getPluginClassLoader();
}
