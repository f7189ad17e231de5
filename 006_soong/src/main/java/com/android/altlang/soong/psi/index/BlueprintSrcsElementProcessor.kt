package com.android.altlang.soong.psi.index

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.search.PsiElementProcessor

/**
 * A PSI element processor that passes every element to the given visitor and never stops
 * the processing.
 */
internal class BlueprintSrcsElementProcessor<T : PsiElement>(private val visitor: PsiElementVisitor) :
  PsiElementProcessor<PsiElement> {

  /**
   * Always returns true, so every element is visited and processing never stops early.
   */
  override fun execute(element: PsiElement): Boolean {
    element.accept(visitor)
    return true
  }
}
