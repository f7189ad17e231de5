/*
 * Marker node for a right parenthesis, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintRightParen extends BlueprintPsiCompositeElement {

}
