/*
 * Backs an integer literal expression whose value token is a raw PSI leaf matched by token type
 * rather than by class; accept routes BlueprintVisitor instances to visitIntegerExpr.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintIntegerExpr;
import com.android.altlang.soong.psi.BlueprintTokenTypes;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintIntegerExprImpl extends BlueprintPsiCompositeElementImpl implements BlueprintIntegerExpr {

  public BlueprintIntegerExprImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitIntegerExpr(this);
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
  public PsiElement getInteger() {
    // Looks up a direct child of element type BP_INTEGER and throws if none exists; it returns the
    // token element, not a number, so the value must be read from its text.
    return findNotNullChildByType(BlueprintTokenTypes.BP_INTEGER);
  }

}
