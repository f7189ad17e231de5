// Stand-in for the host IDE's PluginManager: which loaded plug-in a class comes from.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginDescriptor;
import java.net.URL;
import java.security.CodeSource;

public final class PluginManager {
  private PluginManager() {}

  /** The plug-in whose classpath root holds the class; null for the host's own classes. */
  public static PluginDescriptor getPluginByClass(Class<?> aClass) {
    CodeSource source = aClass.getProtectionDomain().getCodeSource();
    if (source == null) return null;
    URL location = source.getLocation();
    for (IdeaPluginDescriptorImpl plugin : PluginLoader.getPlugins()) {
      if (!plugin.getPluginId().getIdString().equals(PluginLoader.HOST_ID) && plugin.getRoot().toString().equals(location.toString())) {
        return plugin;
      }
    }
    return null;
  }
}
