/*
 * Adapts a folding visitor to a PSI element processor: each element it is handed accepts the
 * visitor, and returning true keeps the walk going.
 */
package com.android.altlang.soong.editor.folding

import com.intellij.psi.PsiElement
import com.intellij.psi.search.PsiElementProcessor

class FoldRegionProcessor<T : PsiElement>(private val visitor: BlueprintFoldingBuilder.FoldingVisitor) : PsiElementProcessor<T> {
  override fun execute(element: T): Boolean {
    element.accept(visitor)
    return true
  }
}
