/*
 * A map entry node that pairs a required key with a required value expression.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintEntry extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintExpr getExpr();

  @NotNull
  BlueprintKey getKey();

}
