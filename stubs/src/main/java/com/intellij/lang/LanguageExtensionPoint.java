// Stand-in for the IDE's LanguageExtensionPoint: the bean of a per-language extension
// (language="ID" implementationClass="..."), creating its instance on first use.
package com.intellij.lang;

import com.intellij.openapi.extensions.PluginAware;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.util.xmlb.annotations.Attribute;

public class LanguageExtensionPoint<T> implements PluginAware {
  @Attribute("language") public String language;
  @Attribute("implementationClass") public String implementationClass;

  private PluginDescriptor pluginDescriptor;
  private T instance;

  @Override
  public void setPluginDescriptor(PluginDescriptor pluginDescriptor) {
    this.pluginDescriptor = pluginDescriptor;
  }

  @SuppressWarnings("unchecked")
  public synchronized T getInstance() {
    if (instance == null) {
      try {
        ClassLoader loader = pluginDescriptor != null ? pluginDescriptor.getPluginClassLoader() : getClass().getClassLoader();
        var constructor = Class.forName(implementationClass, true, loader).getDeclaredConstructor();
        constructor.setAccessible(true);
        instance = (T)constructor.newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + implementationClass, e);
      }
    }
    return instance;
  }
}
