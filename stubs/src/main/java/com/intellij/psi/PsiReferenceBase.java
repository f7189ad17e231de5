// Stand-in for the IDE's PsiReferenceBase: a reference from a range of an element; a soft one is
// not reported when it does not resolve.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;

  public PsiReferenceBase(T element, TextRange rangeInElement, boolean soft) {
    myElement = element;
  }

  @Override
  public T getElement() {
    return myElement;
  }
}
