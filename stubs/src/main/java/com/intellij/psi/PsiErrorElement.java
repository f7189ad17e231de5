// Stand-in for the IDE's PsiErrorElement: marks a syntax error in the tree.
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
  String getErrorDescription();
}
