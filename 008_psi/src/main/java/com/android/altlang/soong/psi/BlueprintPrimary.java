/*
 * The operand of an expression, offering eight nullable accessors, one for each form: boolean,
 * function call, identifier, integer, list, map, string and tuple. Callers must test each result
 * for null rather than assume any particular form is present.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.Nullable;

public interface BlueprintPrimary extends BlueprintPsiCompositeElement {

  @Nullable
  BlueprintBooleanExpr getBooleanExpr();

  @Nullable
  BlueprintFunctionCallExpr getFunctionCallExpr();

  @Nullable
  BlueprintIdentifierExpr getIdentifierExpr();

  @Nullable
  BlueprintIntegerExpr getIntegerExpr();

  @Nullable
  BlueprintList getList();

  @Nullable
  BlueprintMap getMap();

  @Nullable
  BlueprintStringExpr getStringExpr();

  @Nullable
  BlueprintTupleExpr getTupleExpr();

}
