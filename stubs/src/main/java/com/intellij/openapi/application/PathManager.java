// Stand-in for the host IDE's PathManager: the log folder, set by the system property idea.log.path.
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
  private PathManager() {}

  public static Path getLogDir() {
    String path = System.getProperty("idea.log.path");
    if (path == null) throw new IllegalStateException("idea.log.path is not set");
    return Path.of(path);
  }
}
