/*
 * Declares the IDE file type for files with the rs extension, bound to RustLanguage.
 */
package com.android.altlang.lspplugin

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

/**
 * Registers `.rs` Rust files with the IDE.
 */
object RustFileType : LanguageFileType(RustLanguage) {
    override fun getName(): String = "Rust File"
    override fun getDescription(): String = "Rust language file"
    override fun getDefaultExtension(): String = "rs"
    /**
     * Loads rust.svg as a resource resolved relative to this class.
     */
    override fun getIcon(): Icon = IconLoader.getIcon("rust.svg", RustFileType::class.java)
}
