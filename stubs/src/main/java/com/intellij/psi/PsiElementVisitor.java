// Stand-in for the IDE's PsiElementVisitor: the base of PSI visitors.
package com.intellij.psi;

public abstract class PsiElementVisitor {
  public void visitElement(PsiElement element) {
  }
}
