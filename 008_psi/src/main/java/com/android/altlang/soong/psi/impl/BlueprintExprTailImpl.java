/*
 * Backs one tail of an expression, whose required child is a plus-expression tail located by PSI
 * class among direct children; accept dispatches to visitExprTail for BlueprintVisitor instances.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintExprTail;
import com.android.altlang.soong.psi.BlueprintPlusExprTail;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintExprTailImpl extends BlueprintPsiCompositeElementImpl implements BlueprintExprTail {

  public BlueprintExprTailImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitExprTail(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public BlueprintPlusExprTail getPlusExprTail() {
    // Throws when no plus-tail child exists rather than returning null.
    return findNotNullChildByClass(BlueprintPlusExprTail.class);
  }

}
