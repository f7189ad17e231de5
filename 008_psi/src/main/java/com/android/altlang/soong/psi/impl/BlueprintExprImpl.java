/*
 * Backs a general expression node built from one required primary followed by any number of
 * expression tails, both read from direct children. Accept sends BlueprintVisitor instances to
 * visitExpr.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintExpr;
import com.android.altlang.soong.psi.BlueprintExprTail;
import com.android.altlang.soong.psi.BlueprintPrimary;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BlueprintExprImpl extends BlueprintPsiCompositeElementImpl implements BlueprintExpr {

  public BlueprintExprImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitExpr(this);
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
  public List<BlueprintExprTail> getExprTailList() {
    // Collects only direct children, in source order; an expression with no tails gives an empty
    // list, never null, and a primary followed by two tails yields a list of two.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, BlueprintExprTail.class);
  }

  @Override
  @NotNull
  public BlueprintPrimary getPrimary() {
    return findNotNullChildByClass(BlueprintPrimary.class);
  }

}
