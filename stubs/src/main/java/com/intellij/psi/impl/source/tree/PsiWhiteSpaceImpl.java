// Stand-in for the IDE's PsiWhiteSpaceImpl: the PSI of a whitespace token.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;

public class PsiWhiteSpaceImpl extends LeafPsiElement {
  public PsiWhiteSpaceImpl(ASTNode node) {
    super(node);
  }
}
