// Stand-in for the IDE's PsiElementProcessor: called per element of a walk; false stops it.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

public interface PsiElementProcessor<T extends PsiElement> {
  boolean execute(T element);
}
