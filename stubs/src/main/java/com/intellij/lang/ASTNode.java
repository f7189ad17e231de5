// Stand-in for the IDE's ASTNode: a node of the syntax tree built by the parser.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public interface ASTNode {
  IElementType getElementType();

  String getText();

  TextRange getTextRange();

  int getStartOffset();

  int getTextLength();

  ASTNode getTreeParent();

  ASTNode getFirstChildNode();

  ASTNode getTreeNext();

  /** The children, all of them when filter is null, else those whose type it contains. */
  ASTNode[] getChildren(TokenSet filter);

  ASTNode findChildByType(IElementType type);

  PsiElement getPsi();
}
