package com.android.altlang.languages.optionalfiletype

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

/** Another plug-in's Rust language, with the ID of the optional one. */
object OtherRustLanguage : Language("Rust")

/** Another plug-in's type for `.rs` files (registered by the test plugin.xml). */
object OtherRustFileType : LanguageFileType(OtherRustLanguage) {
  override fun getName(): String = "Other Rust File"
  override fun getDescription(): String = "Rust file of another plug-in"
  override fun getDefaultExtension(): String = "rs"
  override fun getIcon(): Icon? = null
}
