/*
 * PSI node for the equals token with no children of interest; its only job is to send
 * BlueprintVisitor instances to visitEquals and other visitors to the generic element visit.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintEquals;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintEqualsImpl extends BlueprintPsiCompositeElementImpl implements BlueprintEquals {

  public BlueprintEqualsImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitEquals(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      // The result of the typed visit is discarded.
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

}
