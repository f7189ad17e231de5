// Stand-in for the IDE's PsiCommentImpl: the PSI of a comment token.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;

public class PsiCommentImpl extends LeafPsiElement implements PsiComment {
  public PsiCommentImpl(ASTNode node) {
    super(node);
  }
}
