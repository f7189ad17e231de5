/*
 * Marker node for a left brace, declaring no accessors of its own.
 */
package com.android.altlang.soong.psi;

public interface BlueprintLeftBrace extends BlueprintPsiCompositeElement {

}
