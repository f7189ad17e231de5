// Stand-in for the IDE's FileContent: the file an index reads, with its PSI.
package com.intellij.util.indexing;

import com.intellij.psi.PsiFile;

public interface FileContent {
  PsiFile getPsiFile();
}
