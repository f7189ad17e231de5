// Stand-in for the host IDE's PluginDescriptor.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
  PluginId getPluginId();

  String getName();

  ClassLoader getPluginClassLoader();

  /** The folder the plug-in is installed in. */
  java.nio.file.Path getPluginPath();
}
