/*
 * Marker node for an equals sign that adds nothing to its composite parent.
 */
package com.android.altlang.soong.psi;

public interface BlueprintEquals extends BlueprintPsiCompositeElement {

}
