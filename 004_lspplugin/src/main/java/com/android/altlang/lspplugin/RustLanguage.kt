/*
 * Declares the Rust language object with id RustLanguage.
 */
package com.android.altlang.lspplugin

import com.intellij.lang.Language

/**
 * The Rust language.
 */
object RustLanguage : Language("RustLanguage") {
    /**
     * Keeps deserialization returning this same object.
     */
    private fun readResolve(): Any = RustLanguage
}
