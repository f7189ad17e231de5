/*
 * PSI node for a module's type, which holds an identifier expression as a required child. A
 * BlueprintVisitor is routed to visitModuleType and other visitors to the superclass.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintIdentifierExpr;
import com.android.altlang.soong.psi.BlueprintModuleType;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintModuleTypeImpl extends BlueprintPsiCompositeElementImpl implements BlueprintModuleType {

  public BlueprintModuleTypeImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitModuleType(this);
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
  public BlueprintIdentifierExpr getIdentifierExpr() {
    return findNotNullChildByClass(BlueprintIdentifierExpr.class);
  }

}
