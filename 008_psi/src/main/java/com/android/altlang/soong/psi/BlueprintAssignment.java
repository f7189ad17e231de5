/*
 * Exposes a plain assignment's parts: the target identifier, the equals node and the value
 * expression.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintAssignment extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintExpr getExpr();

  @NotNull
  BlueprintIdentifierExpr getIdentifierExpr();

  @NotNull
  BlueprintEquals getEquals();

}
