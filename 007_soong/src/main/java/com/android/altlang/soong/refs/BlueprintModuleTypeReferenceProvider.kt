/*
 * Finds where a module type is defined by looking up the element's whole text in the project's
 * module-definition index. Each indexed string expression that sits inside a file becomes one
 * BlueprintReference, so a lookup can yield several references or none.
 */
package com.android.altlang.soong.refs

import com.android.altlang.soong.psi.BlueprintModuleType
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.ext.findUp
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

class BlueprintModuleTypeReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(
      element: PsiElement,
      context: ProcessingContext
  ): Array<out PsiReference> {
    // Elements of other types get an empty array, so no references are offered for them.
    if (element !is BlueprintModuleType) {
      return arrayOf()
    }
    val project = element.containingFile.project

    val references = mutableListOf<PsiReference>()

    val moduleName = element.text
    val definitionNameStringExprs: List<BlueprintStringExpr> = BlueprintModuleDefFieldIndexer.Util.getModuleDefByName(
        project, moduleName
    )
    for (definitionNameStringExpr in definitionNameStringExprs) {
      // Skip definitions that are not inside a file
      definitionNameStringExpr.findUp<PsiFile>() ?: continue

      // The "module" label only shows up in the reference's toString output.
      references.add(BlueprintReference("module", definitionNameStringExpr, element))
    }

    return references.toTypedArray()
  }

}
