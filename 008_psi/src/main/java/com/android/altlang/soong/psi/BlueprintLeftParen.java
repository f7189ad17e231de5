/*
 * Marker node for a left parenthesis, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintLeftParen extends BlueprintPsiCompositeElement {

}
