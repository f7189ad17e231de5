/*
 * Marker node for a right brace, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintRightBrace extends BlueprintPsiCompositeElement {

}
