/*
 * PSI node for a primary Blueprint value, which may be a boolean, function call, identifier,
 * integer, list, map, string or tuple. Visitor dispatch routes a BlueprintVisitor to visitPrimary
 * and others to the superclass. Each of the eight getters is nullable and looks up a direct child
 * of its class.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintBooleanExpr;
import com.android.altlang.soong.psi.BlueprintFunctionCallExpr;
import com.android.altlang.soong.psi.BlueprintIdentifierExpr;
import com.android.altlang.soong.psi.BlueprintIntegerExpr;
import com.android.altlang.soong.psi.BlueprintList;
import com.android.altlang.soong.psi.BlueprintMap;
import com.android.altlang.soong.psi.BlueprintPrimary;
import com.android.altlang.soong.psi.BlueprintStringExpr;
import com.android.altlang.soong.psi.BlueprintTupleExpr;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlueprintPrimaryImpl extends BlueprintPsiCompositeElementImpl implements BlueprintPrimary {

  public BlueprintPrimaryImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitPrimary(this);
  }

  /**
   * The cast to a raw BlueprintVisitor calls the typed accept and drops its result, since this
   * override returns nothing.
   */
  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

  /**
   * Returns null when the primary has no boolean-expression child; callers probe the getters for
   * non-null to tell which kind of value the primary holds.
   */
  @Override
  @Nullable
  public BlueprintBooleanExpr getBooleanExpr() {
    return findChildByClass(BlueprintBooleanExpr.class);
  }

  @Override
  @Nullable
  public BlueprintFunctionCallExpr getFunctionCallExpr() {
    return findChildByClass(BlueprintFunctionCallExpr.class);
  }

  @Override
  @Nullable
  public BlueprintIdentifierExpr getIdentifierExpr() {
    return findChildByClass(BlueprintIdentifierExpr.class);
  }

  @Override
  @Nullable
  public BlueprintIntegerExpr getIntegerExpr() {
    return findChildByClass(BlueprintIntegerExpr.class);
  }

  @Override
  @Nullable
  public BlueprintList getList() {
    return findChildByClass(BlueprintList.class);
  }

  /**
   * Returns only a map that is a direct child, not one nested deeper inside a list or function
   * call.
   */
  @Override
  @Nullable
  public BlueprintMap getMap() {
    return findChildByClass(BlueprintMap.class);
  }

  @Override
  @Nullable
  public BlueprintStringExpr getStringExpr() {
    return findChildByClass(BlueprintStringExpr.class);
  }

  @Override
  @Nullable
  public BlueprintTupleExpr getTupleExpr() {
    return findChildByClass(BlueprintTupleExpr.class);
  }

}
