/*
 * Marker node for the package keyword, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintPackage extends BlueprintPsiCompositeElement {

}
