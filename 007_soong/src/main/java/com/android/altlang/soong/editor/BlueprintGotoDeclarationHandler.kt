/*
 * Supplies go-to-declaration targets by resolving every reference on the element under the caret
 * and dropping references that resolve to nothing.
 */
package com.android.altlang.soong.editor

import com.android.altlang.soong.psi.ext.findReferences
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

class BlueprintGotoDeclarationHandler: GotoDeclarationHandler {
  override fun getGotoDeclarationTargets(
    sourceElement: PsiElement?,
    offset: Int,
    editor: Editor?
  ): Array<PsiElement?>? {
    // A null source element and an element with no references both return an empty array.
    if (sourceElement == null) return emptyArray<PsiElement?>()
    val result = mutableListOf<PsiElement?>()
    val refs = sourceElement.findReferences()
    if (refs.isEmpty())  {
      return emptyArray<PsiElement?>()
    }

    for (ref in refs) {
      val deref = ref.resolve()
      if (deref != null) result.add(deref)
    }
    return result.toTypedArray()
  }
}
