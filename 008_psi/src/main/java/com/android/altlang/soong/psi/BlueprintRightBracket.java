/*
 * Marker node for a right bracket, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintRightBracket extends BlueprintPsiCompositeElement {

}
