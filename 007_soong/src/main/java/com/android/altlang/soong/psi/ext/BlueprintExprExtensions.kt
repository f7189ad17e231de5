package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintList
import com.android.altlang.soong.psi.BlueprintMap
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement

/**
 * Both getters yield null once the expression has any tail, so only a bare primary qualifies.
 */
val BlueprintExpr.string: BlueprintStringExpr?
  get() = when {
    exprTailList.isNotEmpty() -> null
    else -> primary.stringExpr
  }

val BlueprintExpr.list: BlueprintList?
  get() = when {
    exprTailList.isNotEmpty() -> null
    else -> primary.list
  }

/**
 * The value node of the expression's first primary (a string, list, map, call, ...), or null when
 * the primary is empty.
 */
val BlueprintExpr.structuralValue: PsiElement?
  get() = with(primary) {
    booleanExpr ?: functionCallExpr ?: identifierExpr ?: integerExpr ?: list ?: map ?: stringExpr ?: tupleExpr
  }

/**
 * A map value contributes its entries; any other value has no structural children.
 */
val BlueprintExpr.structuralChildren: List<NavigatablePsiElement>
  get() = (structuralValue as? BlueprintMap)?.structuralChildren ?: emptyList()
