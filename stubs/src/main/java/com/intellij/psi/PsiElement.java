// Stand-in for the IDE's PsiElement: a node of the program structure tree, backed by an AST node.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();

  Language getLanguage();

  PsiElement getParent();

  /** The composite children (a file answers all of its children). */
  PsiElement[] getChildren();

  PsiElement getFirstChild();

  PsiElement getNextSibling();

  PsiFile getContainingFile();

  TextRange getTextRange();

  int getTextLength();

  int getTextOffset();

  String getText();

  /** The leaf at an offset relative to this element, or null. */
  PsiElement findElementAt(int offset);

  ASTNode getNode();

  boolean isValid();

  void accept(PsiElementVisitor visitor);
}
