/*
 * Classifies a string by the key of the nearest enclosing map entry, such as name or srcs.
 */
package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintEntry
import com.android.altlang.soong.psi.BlueprintStringExpr

val BlueprintStringExpr.unquoteIfSource: String?
  get() {
    val entry = findUpNotNull { it as? BlueprintEntry } ?: return null
    // Null unless the string is under a srcs entry and also parses as a canonical module
    // reference.
    if (entry.key.text != "srcs") return null
    // Only whether the reference is null matters here; its value is dropped.
    soongCanonicalModuleReference() ?: return null
    return unquotedText
  }

val BlueprintStringExpr.entryKey: String?
  get() {
    val entry = findUpNotNull { it as? BlueprintEntry } ?: return null
    return entry.key.text
  }

val BlueprintStringExpr.isModuleDefinitionName: Boolean
  get() = entryKey == "name"
