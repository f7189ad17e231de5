/*
 * Wraps a parenthesised tuple expression. It exposes the enclosing parentheses and the expressions
 * between them, and sends Blueprint visitors to visitTupleExpr.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintExpr;
import com.android.altlang.soong.psi.BlueprintLeftParen;
import com.android.altlang.soong.psi.BlueprintRightParen;
import com.android.altlang.soong.psi.BlueprintTupleExpr;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BlueprintTupleExprImpl extends BlueprintPsiCompositeElementImpl implements BlueprintTupleExpr {

  public BlueprintTupleExprImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitTupleExpr(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      // Non-Blueprint visitors go to the base handling instead.
      accept((BlueprintVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public List<BlueprintExpr> getExprList() {
    // Collects the direct children that are BlueprintExpr instances, in source order. For empty
    // parentheses it returns an empty list rather than null, and it never looks at nested
    // expressions below those children.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, BlueprintExpr.class);
  }

  @Override
  @NotNull
  public BlueprintLeftParen getLeftParen() {
    // Both paren getters are @NotNull, so callers assume the parser always produces both
    // delimiters for a tuple node.
    return findNotNullChildByClass(BlueprintLeftParen.class);
  }

  @Override
  @NotNull
  public BlueprintRightParen getRightParen() {
    return findNotNullChildByClass(BlueprintRightParen.class);
  }

}
