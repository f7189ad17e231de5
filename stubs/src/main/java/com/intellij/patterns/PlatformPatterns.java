// Stand-in for the IDE's PlatformPatterns: patterns of PSI elements.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;

public class PlatformPatterns {
  public static <T extends PsiElement> PsiElementPattern<T> psiElement(Class<T> aClass) {
    return new PsiElementPattern<>(aClass);
  }
}
