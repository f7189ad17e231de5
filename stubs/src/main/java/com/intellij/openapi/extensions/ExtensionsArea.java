// Stand-in for the host IDE's ExtensionsArea.
package com.intellij.openapi.extensions;

import java.util.List;

public interface ExtensionsArea {
  boolean hasExtensionPoint(String name);

  boolean hasExtensionPoint(ExtensionPointName<?> name);

  <T> List<T> getExtensionList(String name);
}
