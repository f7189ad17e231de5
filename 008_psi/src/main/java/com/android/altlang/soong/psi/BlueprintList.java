/*
 * A bracketed list node, made of required left and right bracket nodes and the list of element
 * expressions between them.
 */
package com.android.altlang.soong.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BlueprintList extends BlueprintPsiCompositeElement {

  @NotNull
  List<BlueprintExpr> getExprList();

  @NotNull
  BlueprintLeftBracket getLeftBracket();

  @NotNull
  BlueprintRightBracket getRightBracket();

}
