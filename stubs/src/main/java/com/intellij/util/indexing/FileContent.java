// Stand-in for the IDE's FileContent: the file an index reads, with its project and PSI.
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public interface FileContent {
  VirtualFile getFile();

  Project getProject();

  PsiFile getPsiFile();
}
