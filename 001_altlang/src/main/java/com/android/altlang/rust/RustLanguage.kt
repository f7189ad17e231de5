/*
 * Declares the single Rust language. readResolve returns the object, so a deserialized copy
 * resolves to that same instance.
 */
package com.android.altlang.rust

import com.intellij.lang.Language

object RustLanguage: Language("Rust") {
    override fun getDisplayName() = "Rust"

    private fun readResolve(): Any = RustLanguage
}
