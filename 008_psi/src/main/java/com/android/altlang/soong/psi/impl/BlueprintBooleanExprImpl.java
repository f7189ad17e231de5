/*
 * Wraps a boolean literal expression node whose single needed child is the boolean token element,
 * found by class among its direct children.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintBoolean;
import com.android.altlang.soong.psi.BlueprintBooleanExpr;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintBooleanExprImpl extends BlueprintPsiCompositeElementImpl implements BlueprintBooleanExpr {

  public BlueprintBooleanExprImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitBooleanExpr(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Routes BlueprintVisitor instances to visitBooleanExpr; the raw cast drops the result type.
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public BlueprintBoolean getBoolean() {
    // Throws instead of returning null if the boolean child is absent.
    return findNotNullChildByClass(BlueprintBoolean.class);
  }

}
