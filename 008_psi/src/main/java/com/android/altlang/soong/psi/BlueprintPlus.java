/*
 * Marker node for a plus sign, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintPlus extends BlueprintPsiCompositeElement {

}
