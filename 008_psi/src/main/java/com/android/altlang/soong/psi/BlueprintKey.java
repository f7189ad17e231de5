/*
 * A map key node with four nullable accessors for the boolean, identifier, string and tuple forms,
 * so callers must null-check each result.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.Nullable;

public interface BlueprintKey extends BlueprintPsiCompositeElement {

  @Nullable
  BlueprintBooleanExpr getBooleanExpr();

  @Nullable
  BlueprintIdentifierExpr getIdentifierExpr();

  @Nullable
  BlueprintStringExpr getStringExpr();

  @Nullable
  BlueprintTupleExpr getTupleExpr();

}
