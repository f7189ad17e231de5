/*
 * Exposes a plus-equals assignment: the target identifier, the plus-equals node and the value
 * expression.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintAssignmentPlus extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintExpr getExpr();

  @NotNull
  BlueprintIdentifierExpr getIdentifierExpr();

  @NotNull
  BlueprintPlusEquals getPlusEquals();

}
