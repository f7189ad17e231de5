/*
 * Backs an assignment node, exposing its target identifier, equals token and value expression by
 * searching the node's direct children by PSI class. Visitors reach it through a two-level accept
 * that prefers the typed BlueprintVisitor path.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintAssignment;
import com.android.altlang.soong.psi.BlueprintEquals;
import com.android.altlang.soong.psi.BlueprintExpr;
import com.android.altlang.soong.psi.BlueprintIdentifierExpr;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintAssignmentImpl extends BlueprintPsiCompositeElementImpl implements BlueprintAssignment {

  public BlueprintAssignmentImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitAssignment(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      // The raw cast is needed because the generic R is unknown here; the returned result is
      // discarded.
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public BlueprintExpr getExpr() {
    // Throws when no BlueprintExpr child is present, so call this only on a complete assignment
    // node.
    return findNotNullChildByClass(BlueprintExpr.class);
  }

  @Override
  @NotNull
  public BlueprintIdentifierExpr getIdentifierExpr() {
    return findNotNullChildByClass(BlueprintIdentifierExpr.class);
  }

  @Override
  @NotNull
  public BlueprintEquals getEquals() {
    return findNotNullChildByClass(BlueprintEquals.class);
  }

}
