// Stand-in for the host IDE's FileTypeManager: file types registered through the
// "com.intellij.fileType" extension point, looked up by file name extension.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.impl.FileTypeBean;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileTypeManager extends FileTypeRegistry {
  private static final ExtensionPointName<FileTypeBean> FILE_TYPE_EP = ExtensionPointName.create("com.intellij.fileType");

  private final Map<String, FileType> myByExtension = new LinkedHashMap<>();

  public static FileTypeManager getInstance() {
    return ApplicationManager.getApplication().getService(FileTypeManager.class);
  }

  public FileTypeManager() {
    myByExtension.put("txt", PlainTextFileType.INSTANCE);
    for (FileTypeBean bean : FILE_TYPE_EP.getExtensionList()) {
      FileType type = bean.getInstance();
      for (String extension : bean.getExtensionList()) {
        myByExtension.putIfAbsent(extension, type);
      }
    }
  }

  public FileType getFileTypeByExtension(String extension) {
    return myByExtension.getOrDefault(extension, UnknownFileType.INSTANCE);
  }

  @Override
  public FileType getFileTypeByFileName(String fileName) {
    int dot = fileName.lastIndexOf('.');
    // Only the last extension is matched here; the platform also matches exact file names and
    // patterns.
    return dot < 0 ? UnknownFileType.INSTANCE : getFileTypeByExtension(fileName.substring(dot + 1));
  }

  public FileType getFileTypeByFile(VirtualFile file) {
    return getFileTypeByFileName(file.getName());
  }

  public void associate(FileType type, FileNameMatcher matcher) {
    // Other matcher kinds are ignored here, while the platform associates any FileNameMatcher.
    if (matcher instanceof ExtensionFileNameMatcher) {
      myByExtension.put(((ExtensionFileNameMatcher)matcher).getExtension(), type);
    }
  }
}
