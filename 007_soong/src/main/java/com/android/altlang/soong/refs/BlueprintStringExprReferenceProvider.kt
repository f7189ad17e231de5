package com.android.altlang.soong.refs

import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.ext.isModuleDefinitionName
import com.android.altlang.soong.psi.ext.unquotedText
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

/**
 * A string naming a module, as "name", ":name" or ":name{.tag}", refers to each module definition
 * with that name. A module's own name string defines it and refers to nothing.
 */
class BlueprintStringExprReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(
      element: PsiElement,
      context: ProcessingContext
  ): Array<out PsiReference> {
    if (element !is BlueprintStringExpr || element.isModuleDefinitionName) {
      return arrayOf()
    }
    val moduleName = element.unquotedText.removePrefix(":").substringBefore("{")
    if (moduleName.isEmpty()) {
      return arrayOf()
    }
    // Each reference spans the whole quoted string, as the annotator expects.
    return BlueprintModuleDefFieldIndexer.Util.getModuleDefByName(element.project, moduleName)
        .map { BlueprintReference("module", it, element) }
        .toTypedArray()
  }
}
