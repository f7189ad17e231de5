// Stand-in for the host IDE's LocalFileSystem.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Unlike the IDE's, each lookup here makes a new VirtualFile object.
 */
public final class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByPath(String path) {
    return findFileByNioFile(Path.of(path));
  }

  public VirtualFile findFileByIoFile(java.io.File file) {
    return findFileByNioFile(file.toPath());
  }

  public VirtualFile findFileByNioFile(Path path) {
    return Files.exists(path) ? new VirtualFile(path) {} : null;
  }

}
