// Stand-in for the IDE's PsiWhiteSpaceImpl: the PSI of a whitespace token.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiWhiteSpace;

public class PsiWhiteSpaceImpl extends LeafPsiElement implements PsiWhiteSpace {
  public PsiWhiteSpaceImpl(ASTNode node) {
    super(node);
  }
}
