// Stand-in for the host IDE's PathUtil: the last name of a path, for either separator.
package com.intellij.util;

public final class PathUtil {
  private PathUtil() {}

  public static String getFileName(String path) {
    String trimmed = path.replaceAll("[/\\\\]+$", "");
    return trimmed.substring(Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\')) + 1);
  }
}
