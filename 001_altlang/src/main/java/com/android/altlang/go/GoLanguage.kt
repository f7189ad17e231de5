/*
 * Declares the Go language singleton, and deserialization resolves back to it.
 */
package com.android.altlang.go

import com.intellij.lang.Language

object GoLanguage : Language("go") {
    override fun getDisplayName(): String = "go"

    @Suppress("unused")
    private fun readResolve(): Any = GoLanguage
}
