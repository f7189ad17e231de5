/*
 * An expression is one leading primary node followed by a list of tail nodes, all marked not-null.
 */
package com.android.altlang.soong.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BlueprintExpr extends BlueprintPsiCompositeElement {

  @NotNull
  List<BlueprintExprTail> getExprTailList();

  @NotNull
  BlueprintPrimary getPrimary();

}
