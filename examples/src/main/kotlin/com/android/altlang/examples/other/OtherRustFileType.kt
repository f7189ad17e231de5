package com.android.altlang.examples.other

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

/** Plays another plug-in's Rust language, with the same ID as the optional one. */
object OtherRustLanguage : Language("Rust")

/** Plays another plug-in's file type for `.rs` files. */
object OtherRustFileType : LanguageFileType(OtherRustLanguage) {
  override fun getName(): String = "Rust (other plug-in)"
  override fun getDescription(): String = "Rust file of another plug-in"
  override fun getDefaultExtension(): String = "rs"
  override fun getIcon(): Icon? = null
}
