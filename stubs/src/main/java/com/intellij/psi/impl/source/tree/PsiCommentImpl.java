// Stand-in for the IDE's PsiCommentImpl: the PSI of a comment token.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.tree.IElementType;

public class PsiCommentImpl extends LeafPsiElement implements PsiComment {
  public PsiCommentImpl(ASTNode node) {
    super(node);
  }

  @Override
  public IElementType getTokenType() {
    return getElementType();
  }
}
