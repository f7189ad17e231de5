/*
 * PSI node for a plus-equals token in a Blueprint tree. Its two accept methods route a
 * BlueprintVisitor to visitPlusEquals and hand every other PsiElementVisitor to the superclass.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintPlusEquals;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintPlusEqualsImpl extends BlueprintPsiCompositeElementImpl implements BlueprintPlusEquals {

  public BlueprintPlusEqualsImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitPlusEquals(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

}
