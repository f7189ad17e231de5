// Stand-in for the IDE's PsiFile: the PSI root of one file.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends NavigatablePsiElement {
  VirtualFile getVirtualFile();

  FileViewProvider getViewProvider();

  FileType getFileType();
}
