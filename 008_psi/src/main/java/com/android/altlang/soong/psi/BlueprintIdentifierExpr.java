/*
 * Marker node for an identifier expression, exposing no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintIdentifierExpr extends BlueprintPsiCompositeElement {

}
