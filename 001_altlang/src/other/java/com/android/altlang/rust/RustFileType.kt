/*
 * Defines the Rust file type as an OptionalLanguageFileType on RustLanguage, with default
 * extension rs and the shared Rust icon.
 */
package com.android.altlang.rust

import com.android.altlang.lsp4ij.language.OptionalLanguageFileType
import javax.swing.Icon

object RustFileType : OptionalLanguageFileType(RustLanguage) {
    override fun getName(): String = "Rust File"

    override fun getDescription(): String = "Rust"

    override fun getDefaultExtension(): String = "rs"

    override fun getIcon(): Icon = RustIcons.Rust
}
