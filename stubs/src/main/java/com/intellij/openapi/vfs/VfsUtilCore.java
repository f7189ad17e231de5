// Stand-in for the IDE's VfsUtilCore: paths and text of virtual files.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VfsUtilCore {
  /** The path of the file below the ancestor, '/'-separated; null when it is not below it. */
  public static String getRelativePath(VirtualFile file, VirtualFile ancestor) {
    if (!file.toNioPath().startsWith(ancestor.toNioPath())) return null;
    return ancestor.toNioPath().relativize(file.toNioPath()).toString().replace('\\', '/');
  }

  public static String loadText(VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
  }
}
