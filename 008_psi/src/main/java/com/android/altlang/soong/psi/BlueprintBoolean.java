/*
 * Marker type for a boolean literal node, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintBoolean extends BlueprintPsiCompositeElement {

}
