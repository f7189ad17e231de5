/*
 * PSI node for a left brace in a Blueprint tree, built around its AST node. Its two accept methods
 * route a BlueprintVisitor to visitLeftBrace and hand every other PsiElementVisitor to the
 * superclass.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintLeftBrace;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintLeftBraceImpl extends BlueprintPsiCompositeElementImpl implements BlueprintLeftBrace {

  public BlueprintLeftBraceImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitLeftBrace(this);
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
