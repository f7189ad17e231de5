/*
 * Backs a function call expression formed by an identifier followed by an argument list, both
 * required direct children found by PSI class; accept routes BlueprintVisitor instances to
 * visitFunctionCallExpr.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintFunctionArgs;
import com.android.altlang.soong.psi.BlueprintFunctionCallExpr;
import com.android.altlang.soong.psi.BlueprintIdentifierExpr;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintFunctionCallExprImpl extends BlueprintPsiCompositeElementImpl implements BlueprintFunctionCallExpr {

  public BlueprintFunctionCallExprImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitFunctionCallExpr(this);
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
  public BlueprintFunctionArgs getFunctionArgs() {
    // Throws rather than returning null when the argument list child is missing.
    return findNotNullChildByClass(BlueprintFunctionArgs.class);
  }

  @Override
  @NotNull
  public BlueprintIdentifierExpr getIdentifierExpr() {
    // Returns the first identifier child directly under the call, not one nested inside the
    // arguments.
    return findNotNullChildByClass(BlueprintIdentifierExpr.class);
  }

}
