/*
 * PSI node for an identifier expression with no child accessors of its own; it only connects to
 * the visitor scheme, sending BlueprintVisitor instances to visitIdentifierExpr.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintIdentifierExpr;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintIdentifierExprImpl extends BlueprintPsiCompositeElementImpl implements BlueprintIdentifierExpr {

  public BlueprintIdentifierExprImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitIdentifierExpr(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      // Any other visitor gets the inherited generic element visit.
      super.accept(visitor);
    }
  }

}
