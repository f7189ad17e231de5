/*
 * PSI node for a tail of a plus expression: a plus sign followed by a primary operand.
 * BlueprintVisitor instances reach visitPlusExprTail, other visitors the superclass.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintPlus;
import com.android.altlang.soong.psi.BlueprintPlusExprTail;
import com.android.altlang.soong.psi.BlueprintPrimary;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintPlusExprTailImpl extends BlueprintPsiCompositeElementImpl implements BlueprintPlusExprTail {

  public BlueprintPlusExprTailImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitPlusExprTail(this);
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
  public BlueprintPrimary getPrimary() {
    return findNotNullChildByClass(BlueprintPrimary.class);
  }

  @Override
  @NotNull
  public BlueprintPlus getPlus() {
    return findNotNullChildByClass(BlueprintPlus.class);
  }

}
