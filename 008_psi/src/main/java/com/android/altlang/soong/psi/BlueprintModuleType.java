/*
 * Wraps the identifier naming a module's type, which is annotated not-null.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintModuleType extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintIdentifierExpr getIdentifierExpr();
}
