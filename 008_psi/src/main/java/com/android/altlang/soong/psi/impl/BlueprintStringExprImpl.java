/*
 * Wraps a string-literal expression node, sends Blueprint visitors to visitStringExpr and exposes
 * the raw string token inside it.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintStringExpr;
import com.android.altlang.soong.psi.BlueprintTokenTypes;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintStringExprImpl extends BlueprintPsiCompositeElementImpl implements BlueprintStringExpr {

  public BlueprintStringExprImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitStringExpr(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Non-Blueprint visitors fall through to the base class.
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public PsiElement getString() {
    // Looks the child up by token type, not by PSI class, because the string is a leaf token. The
    // @NotNull contract means callers assume the parser always puts a BP_STRING token under this
    // node.
    return findNotNullChildByType(BlueprintTokenTypes.BP_STRING);
  }

}
