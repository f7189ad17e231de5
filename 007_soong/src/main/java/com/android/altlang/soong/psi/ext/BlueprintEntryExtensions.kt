/*
 * Extension properties on BlueprintEntry: keyName gives the key's source text, and
 * structuralChildren passes through to the entry's value expression.
 */
package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintEntry
import com.intellij.psi.NavigatablePsiElement

val BlueprintEntry.keyName: String
  get() {
    // The first non-null key form in this order wins; if none is set, the getter throws
    // IllegalStateException.
    this.key.identifierExpr?.let { return it.text }
    this.key.booleanExpr?.let { return it.text }
    this.key.stringExpr?.let { return it.text }
    this.key.tupleExpr?.let { return it.text }

    throw IllegalStateException("Unknown key type")
  }

val BlueprintEntry.structuralChildren: List<NavigatablePsiElement>
  get() {
    return this.expr.structuralChildren
  }
