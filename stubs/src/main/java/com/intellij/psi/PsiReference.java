// Stand-in for the IDE's PsiReference: a reference from an element to its target.
package com.intellij.psi;

public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  PsiElement getElement();

  PsiElement resolve();
}
