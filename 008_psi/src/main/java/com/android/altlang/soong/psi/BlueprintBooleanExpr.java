/*
 * Wraps a boolean literal node, which its only accessor returns, annotated not-null.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintBooleanExpr extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintBoolean getBoolean();

}
