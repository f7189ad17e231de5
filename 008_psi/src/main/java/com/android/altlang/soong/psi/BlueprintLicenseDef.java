/*
 * A license definition node that pairs the license node with its required property map.
 */
package com.android.altlang.soong.psi;

import org.jetbrains.annotations.NotNull;

public interface BlueprintLicenseDef extends BlueprintPsiCompositeElement {

  @NotNull
  BlueprintMap getMap();

  @NotNull
  BlueprintLicense getLicense();

}
