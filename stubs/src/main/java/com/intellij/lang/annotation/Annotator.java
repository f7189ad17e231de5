// Stand-in for the IDE's Annotator: called for each element of a file, it adds annotations.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;

public interface Annotator {
  void annotate(PsiElement element, AnnotationHolder holder);
}
