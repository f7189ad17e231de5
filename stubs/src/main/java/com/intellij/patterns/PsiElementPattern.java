// Stand-in for the IDE's PsiElementPattern: PSI elements of a class.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;

public class PsiElementPattern<T extends PsiElement> implements ElementPattern<T> {
  private final Class<T> aClass;

  public PsiElementPattern(Class<T> aClass) {
    this.aClass = aClass;
  }

  @Override
  public boolean accepts(Object o) {
    return aClass.isInstance(o);
  }
}
