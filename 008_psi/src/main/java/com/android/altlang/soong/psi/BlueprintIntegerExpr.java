/*
 * Wraps the integer token, returning it as a raw PsiElement rather than a typed node.
 */
package com.android.altlang.soong.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface BlueprintIntegerExpr extends BlueprintPsiCompositeElement {

  @NotNull
  PsiElement getInteger();

}
