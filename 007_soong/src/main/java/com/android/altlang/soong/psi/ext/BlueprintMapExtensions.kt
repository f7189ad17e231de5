package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintMap

/**
 * With duplicate keys the first entry wins, and a missing key gives null.
 */
fun BlueprintMap.getValueExpr(key: String): BlueprintExpr? {
  return entryList.firstOrNull { it.key.text == key }?.expr
}

val BlueprintMap.name: String?
  get() = getValueExpr("name")?.getUnquotedText()

val BlueprintMap.moduleType: String?
  get() = getValueExpr("module_type")?.getUnquotedText()
