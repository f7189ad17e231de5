/*
 * PSI node for a named argument: an identifier, an equals sign and a value expression, each looked
 * up among the children by class. BlueprintVisitor instances go to visitNamedArgument, other
 * visitors to the superclass.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintEquals;
import com.android.altlang.soong.psi.BlueprintExpr;
import com.android.altlang.soong.psi.BlueprintIdentifierExpr;
import com.android.altlang.soong.psi.BlueprintNamedArgument;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintNamedArgumentImpl extends BlueprintPsiCompositeElementImpl implements BlueprintNamedArgument {

  public BlueprintNamedArgumentImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitNamedArgument(this);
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
  public BlueprintExpr getExpr() {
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
