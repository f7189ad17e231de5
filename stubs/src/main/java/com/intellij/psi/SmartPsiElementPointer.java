// Stand-in for the IDE's SmartPsiElementPointer: a pointer that gives its element back while valid.
package com.intellij.psi;

public interface SmartPsiElementPointer<E extends PsiElement> {
  E getElement();
}
