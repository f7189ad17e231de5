/*
 * Leaf-like PSI node for a boolean token that has no child accessors; it only plugs into the
 * visitor scheme, sending BlueprintVisitor instances to visitBoolean.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintBoolean;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintBooleanImpl extends BlueprintPsiCompositeElementImpl implements BlueprintBoolean {

  public BlueprintBooleanImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitBoolean(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      // Non-Blueprint visitors, such as generic platform ones, take the inherited element visit.
      super.accept(visitor);
    }
  }

}
