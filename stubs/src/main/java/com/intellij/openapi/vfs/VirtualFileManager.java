// Stand-in for the host IDE's VirtualFileManager: files found by URL (file:// URLs of the local
// file system only).
package com.intellij.openapi.vfs;

public class VirtualFileManager {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();
  private static final String FILE_PREFIX = "file://";

  public static VirtualFileManager getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByUrl(String url) {
    return url.startsWith(FILE_PREFIX) ? LocalFileSystem.getInstance().findFileByPath(extractPath(url)) : null;
  }

  public static String extractPath(String url) {
    int separator = url.indexOf("://");
    return separator < 0 ? url : url.substring(separator + 3);
  }
}
