/*
 * Registers both Blueprint reference providers with the platform. Each pattern matches on PSI
 * class alone, so every string expression goes to the string provider and every module type goes
 * to the module type provider.
 */
package com.android.altlang.soong.refs

import com.android.altlang.soong.psi.BlueprintModuleType
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar

class BlueprintReferenceContributor : PsiReferenceContributor() {
  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registrar.registerReferenceProvider(
        PlatformPatterns.psiElement(BlueprintStringExpr::class.java),
        BlueprintStringExprReferenceProvider()
    )

    registrar.registerReferenceProvider(
        PlatformPatterns.psiElement(BlueprintModuleType::class.java),
        BlueprintModuleTypeReferenceProvider()
    )
  }
}
