// Stand-in for the IDE's LeafPsiElement: the PSI of one token.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.lang.ASTNode;

public class LeafPsiElement extends ASTDelegatePsiElement {
  private final ASTNode node;

  public LeafPsiElement(ASTNode node) {
    this.node = node;
  }

  @Override
  public ASTNode getNode() {
    return node;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + node.getElementType() + ")";
  }
}
