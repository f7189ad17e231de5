/*
 * A call argument node with two nullable accessors, one for a plain expression and one for a named
 * argument.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.Nullable;

public interface BlueprintFunctionArg extends BlueprintPsiCompositeElement {

  @Nullable
  BlueprintExpr getExpr();

  @Nullable
  BlueprintNamedArgument getNamedArgument();

}
