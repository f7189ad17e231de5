/*
 * Declares the optional Rust file type bound to the RustLanguage object, with the default
 * extension rs and the RustIcons.Rust icon.
 */
package com.android.altlang.rust

import com.android.altlang.languages.optionalfiletype.OptionalLanguageFileType

import javax.swing.Icon

object RustFileType :
  OptionalLanguageFileType(language = RustLanguage) {

  override fun getName(): String = "Rust File"

  override fun getDescription(): String = "Rust"

  override fun getDefaultExtension(): String = "rs"

  override fun getIcon(): Icon = RustIcons.Rust
}
