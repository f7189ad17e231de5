/*
 * Backs one function argument, which may hold a plain expression or a named argument; both
 * accessors can return null, so callers must check which one is present.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintExpr;
import com.android.altlang.soong.psi.BlueprintFunctionArg;
import com.android.altlang.soong.psi.BlueprintNamedArgument;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlueprintFunctionArgImpl extends BlueprintPsiCompositeElementImpl implements BlueprintFunctionArg {

  public BlueprintFunctionArgImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitFunctionArg(this);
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
  @Nullable
  public BlueprintExpr getExpr() {
    // Returns the first direct BlueprintExpr child, or null rather than throwing when none exists.
    return findChildByClass(BlueprintExpr.class);
  }

  @Override
  @Nullable
  public BlueprintNamedArgument getNamedArgument() {
    // Returns null when the argument has no named-argument child.
    return findChildByClass(BlueprintNamedArgument.class);
  }

}
