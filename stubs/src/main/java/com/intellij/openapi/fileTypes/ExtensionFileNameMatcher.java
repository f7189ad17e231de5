// Stand-in for the host IDE's ExtensionFileNameMatcher: matches "*.<extension>".
package com.intellij.openapi.fileTypes;

public final class ExtensionFileNameMatcher implements FileNameMatcher {
  private final String myExtension;

  public ExtensionFileNameMatcher(String extension) {
    myExtension = extension;
  }

  public String getExtension() {
    return myExtension;
  }
}
