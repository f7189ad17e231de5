/*
 * PSI node for a bracketed Blueprint list: a left bracket, a sequence of expressions and a right
 * bracket. BlueprintVisitor instances reach visitList, other visitors go to the superclass. The
 * bracket getters treat their child as required, while the expression getter may yield nothing.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintExpr;
import com.android.altlang.soong.psi.BlueprintLeftBracket;
import com.android.altlang.soong.psi.BlueprintList;
import com.android.altlang.soong.psi.BlueprintRightBracket;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BlueprintListImpl extends BlueprintPsiCompositeElementImpl implements BlueprintList {

  public BlueprintListImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitList(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

  /**
   * Collects only direct children that are BlueprintExpr, in source order, so expressions nested
   * inside those elements are left out; a list with no expressions gives an empty list rather than
   * null.
   */
  @Override
  @NotNull
  public List<BlueprintExpr> getExprList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, BlueprintExpr.class);
  }

  @Override
  @NotNull
  public BlueprintLeftBracket getLeftBracket() {
    return findNotNullChildByClass(BlueprintLeftBracket.class);
  }

  @Override
  @NotNull
  public BlueprintRightBracket getRightBracket() {
    return findNotNullChildByClass(BlueprintRightBracket.class);
  }

}
