/*
 * A package definition node that pairs the package node with its required property map.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintPackageDef extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintMap getMap();

  @NotNull
  BlueprintPackage getPackage();

}
