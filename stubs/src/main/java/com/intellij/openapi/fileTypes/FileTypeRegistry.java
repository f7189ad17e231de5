// Stand-in for the host IDE's FileTypeRegistry: file types by file name (the file type manager).
package com.intellij.openapi.fileTypes;

public abstract class FileTypeRegistry {
  public static FileTypeRegistry getInstance() {
    return FileTypeManager.getInstance();
  }

  public abstract FileType getFileTypeByFileName(String fileName);
}
