/*
 * Marker node for the license keyword, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintLicense extends BlueprintPsiCompositeElement {

}
