/*
 * Marker node for a plus-equals sign, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintPlusEquals extends BlueprintPsiCompositeElement {

}
