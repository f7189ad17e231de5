/*
 * Each expression tail holds exactly one plus-operator tail, annotated not-null.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintExprTail extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintPlusExprTail getPlusExprTail();

}
