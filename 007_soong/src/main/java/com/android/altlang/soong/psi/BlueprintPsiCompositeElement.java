/*
 * Marker interface for composite Blueprint PSI nodes that adds nothing to PsiElement.
 */
package com.android.altlang.soong.psi;

import com.intellij.psi.PsiElement;

public interface BlueprintPsiCompositeElement extends PsiElement {
}
