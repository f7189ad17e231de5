/*
 * Marker node for a left bracket, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintLeftBracket extends BlueprintPsiCompositeElement {

}
