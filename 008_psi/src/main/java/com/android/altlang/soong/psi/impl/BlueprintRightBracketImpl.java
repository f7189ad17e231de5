/*
 * Wraps a closing-bracket node of the Blueprint syntax tree and routes visitors to the matching
 * callback.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintRightBracket;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintRightBracketImpl extends BlueprintPsiCompositeElementImpl implements BlueprintRightBracket {

  public BlueprintRightBracketImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitRightBracket(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Generic tree walks call this overload, so the instanceof check is what lets a Blueprint
    // visitor reach visitRightBracket instead of the base handling.
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

}
