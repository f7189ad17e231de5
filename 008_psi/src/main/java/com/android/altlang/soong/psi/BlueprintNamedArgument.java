/*
 * A name-equals-value call argument made of an identifier, an equals node and a value expression,
 * all annotated not-null.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintNamedArgument extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintExpr getExpr();

  @NotNull
  BlueprintIdentifierExpr getIdentifierExpr();

  @NotNull
  BlueprintEquals getEquals();

}
