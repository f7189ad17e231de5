// Stand-in for the host IDE's UnknownFileType: the type of files no other type claims.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public final class UnknownFileType implements FileType {
  public static final FileType INSTANCE = new UnknownFileType();

  private UnknownFileType() {}

  @Override public String getName() { return "UNKNOWN"; }
  @Override public String getDescription() { return "Unknown"; }
  @Override public String getDefaultExtension() { return ""; }
  @Override public Icon getIcon() { return null; }
  @Override public String toString() { return getName(); }
}
