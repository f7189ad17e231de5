/*
 * A single plus-operator continuation, made of the plus node and its primary operand, both
 * annotated not-null.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintPlusExprTail extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintPrimary getPrimary();

  @NotNull
  BlueprintPlus getPlus();

}
