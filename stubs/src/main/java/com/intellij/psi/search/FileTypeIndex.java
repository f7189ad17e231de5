// Stand-in for the IDE's FileTypeIndex: the files of a scope that have a file type (matched by name,
// as the index keys them).
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.FileBasedIndexImpl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FileTypeIndex {
  private FileTypeIndex() {
  }

  public static Collection<VirtualFile> getFiles(FileType fileType, GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    for (VirtualFile file : FileBasedIndexImpl.filesOf(scope)) {
      if (file.getFileType().getName().equals(fileType.getName())) result.add(file);
    }
    return result;
  }
}
