// Stand-in for the IDE's LeafPsiElement: the PSI of one token.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

public class LeafPsiElement extends ASTDelegatePsiElement {
  private final ASTNode node;

  public LeafPsiElement(ASTNode node) {
    this.node = node;
  }

  @Override
  public ASTNode getNode() {
    return node;
  }

  public IElementType getElementType() {
    return node.getElementType();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + node.getElementType() + ")";
  }
}
