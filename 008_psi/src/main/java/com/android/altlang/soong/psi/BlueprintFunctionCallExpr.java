/*
 * A call node pairing the identifier that names the callee with its required argument list.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintFunctionCallExpr extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintFunctionArgs getFunctionArgs();

  @NotNull
  BlueprintIdentifierExpr getIdentifierExpr();

}
