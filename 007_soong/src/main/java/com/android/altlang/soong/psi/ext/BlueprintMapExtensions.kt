/*
 * Reads a module map's name and module_type values by finding the entry whose key text matches.
 */
package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintMap
import com.intellij.psi.NavigatablePsiElement

/**
 * Compares raw key text exactly and takes the first match, so with duplicate keys the earlier
 * entry wins; null when no key matches.
 */
fun BlueprintMap.getValueExpr(key: String): BlueprintExpr? {
  return entryList.firstOrNull { it.key.text == key }?.expr
}

val BlueprintMap.nameValue: String?
  get() = getValueExpr("name")?.unquotedText

val BlueprintMap.moduleType: String?
  get() = getValueExpr("module_type")?.unquotedText

/**
 * The entries, as the structure view shows them under the map's owner.
 */
val BlueprintMap.structuralChildren: List<NavigatablePsiElement>
  get() = entryList.map { it as NavigatablePsiElement }
