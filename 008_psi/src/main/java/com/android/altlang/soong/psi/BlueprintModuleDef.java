/*
 * A module definition node that pairs a module type node with its required property map.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintModuleDef extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintMap getMap();

  @NotNull
  BlueprintModuleType getModuleType();
}
