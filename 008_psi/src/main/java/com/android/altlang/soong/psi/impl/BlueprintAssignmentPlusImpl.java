/*
 * Backs a plus-assignment node, returning its target identifier, plus-equals token and value
 * expression, each looked up as a direct child by PSI class. Accept dispatches to
 * visitAssignmentPlus when given a BlueprintVisitor and otherwise to the platform default.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintAssignmentPlus;
import com.android.altlang.soong.psi.BlueprintExpr;
import com.android.altlang.soong.psi.BlueprintIdentifierExpr;
import com.android.altlang.soong.psi.BlueprintPlusEquals;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintAssignmentPlusImpl extends BlueprintPsiCompositeElementImpl implements BlueprintAssignmentPlus {

  public BlueprintAssignmentPlusImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitAssignmentPlus(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Checking the subtype first lets a BlueprintVisitor get the typed callback, while other
    // visitors get the generic element visit.
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public BlueprintExpr getExpr() {
    // Returns the first direct child of this class and throws if there is none.
    return findNotNullChildByClass(BlueprintExpr.class);
  }

  @Override
  @NotNull
  public BlueprintIdentifierExpr getIdentifierExpr() {
    return findNotNullChildByClass(BlueprintIdentifierExpr.class);
  }

  @Override
  @NotNull
  public BlueprintPlusEquals getPlusEquals() {
    return findNotNullChildByClass(BlueprintPlusEquals.class);
  }

}
