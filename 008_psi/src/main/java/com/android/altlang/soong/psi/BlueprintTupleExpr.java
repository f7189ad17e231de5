/*
 * Read-only view of a parenthesized tuple node: its two paren tokens and the expressions between
 * them.
 */
package com.android.altlang.soong.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BlueprintTupleExpr extends BlueprintPsiCompositeElement {

  @NotNull
  List<BlueprintExpr> getExprList();

  @NotNull
  BlueprintLeftParen getLeftParen();

  @NotNull
  BlueprintRightParen getRightParen();

}
