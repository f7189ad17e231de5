// Stand-in for the host IDE's bean of the "com.intellij.fileType" extension point.
package com.intellij.openapi.fileTypes.impl;

import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginAware;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.util.xmlb.annotations.Attribute;
import java.util.ArrayList;
import java.util.List;

public final class FileTypeBean implements PluginAware {
  @Attribute("implementationClass") public String implementationClass;
  @Attribute("fieldName") public String fieldName;
  @Attribute("extensions") public String extensions;

  private PluginDescriptor myPluginDescriptor;
  private FileType myInstance;

  @Override
  public void setPluginDescriptor(PluginDescriptor descriptor) {
    myPluginDescriptor = descriptor;
  }

  public List<String> getExtensionList() {
    List<String> result = new ArrayList<>();
    if (extensions != null) {
      for (String extension : extensions.split(";")) {
        if (!extension.isBlank()) result.add(extension.trim());
      }
    }
    return result;
  }

  public synchronized FileType getInstance() {
    if (myInstance == null) {
      try {
        Class<?> type = Class.forName(implementationClass, true, myPluginDescriptor.getPluginClassLoader());
        String field = fieldName != null ? fieldName : (hasField(type, "INSTANCE") ? "INSTANCE" : null);
        if (field != null) {
          java.lang.reflect.Field declared = type.getDeclaredField(field);
          declared.setAccessible(true);
          myInstance = (FileType)declared.get(null);
        }
        else {
          java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
          constructor.setAccessible(true);
          myInstance = (FileType)constructor.newInstance();
        }
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create file type " + implementationClass, e);
      }
    }
    return myInstance;
  }

  private static boolean hasField(Class<?> type, String name) {
    try {
      type.getDeclaredField(name);
      return true;
    }
    catch (NoSuchFieldException e) {
      return false;
    }
  }
}
