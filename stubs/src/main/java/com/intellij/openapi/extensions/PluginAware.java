// Stand-in for the host IDE's PluginAware: extension beans told which plug-in declared them.
package com.intellij.openapi.extensions;

public interface PluginAware {
  void setPluginDescriptor(PluginDescriptor pluginDescriptor);
}
