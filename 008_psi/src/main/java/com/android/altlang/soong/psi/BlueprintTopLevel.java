/*
 * A top-level statement node with six nullable accessors: assignment, plus-assignment, function
 * call, license definition, module definition and package definition. Callers must null-check each
 * result before using it.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.Nullable;

public interface BlueprintTopLevel extends BlueprintPsiCompositeElement {

  @Nullable
  BlueprintAssignment getAssignment();

  @Nullable
  BlueprintAssignmentPlus getAssignmentPlus();

  @Nullable
  BlueprintFunctionCallExpr getFunctionCallExpr();

  @Nullable
  BlueprintLicenseDef getLicenseDef();

  @Nullable
  BlueprintModuleDef getModuleDef();

  @Nullable
  BlueprintPackageDef getPackageDef();

}
