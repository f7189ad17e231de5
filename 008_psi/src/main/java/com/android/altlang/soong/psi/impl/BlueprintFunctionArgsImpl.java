/*
 * Backs a parenthesized argument list: required left and right paren tokens with zero or more
 * argument nodes between them, each read from direct children by PSI class. Accept sends
 * BlueprintVisitor instances to visitFunctionArgs.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintFunctionArg;
import com.android.altlang.soong.psi.BlueprintFunctionArgs;
import com.android.altlang.soong.psi.BlueprintLeftParen;
import com.android.altlang.soong.psi.BlueprintRightParen;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BlueprintFunctionArgsImpl extends BlueprintPsiCompositeElementImpl implements BlueprintFunctionArgs {

  public BlueprintFunctionArgsImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitFunctionArgs(this);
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
  public List<BlueprintFunctionArg> getFunctionArgList() {
    // Lists direct argument children in source order, empty for a call with no arguments such as
    // f(); the paren children are skipped because they are of other classes.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, BlueprintFunctionArg.class);
  }

  @Override
  @NotNull
  public BlueprintLeftParen getLeftParen() {
    // Both parens are required; a missing one throws.
    return findNotNullChildByClass(BlueprintLeftParen.class);
  }

  @Override
  @NotNull
  public BlueprintRightParen getRightParen() {
    return findNotNullChildByClass(BlueprintRightParen.class);
  }

}
