// Stand-in for the IDE's StudioPathManager: whether the IDE runs from a source checkout (the
// system property studio.dev.source.root names its root) and paths under that root.
package com.android.tools.idea.util;

import java.nio.file.Path;

public final class StudioPathManager {
  private StudioPathManager() {}

  public static boolean isRunningFromSources() {
    return System.getProperty("studio.dev.source.root") != null;
  }

  public static Path resolvePathFromSourcesRoot(String relativePath) {
    String root = System.getProperty("studio.dev.source.root");
    if (root == null) throw new IllegalStateException("Not running from sources");
    return Path.of(root).resolve(relativePath);
  }
}
