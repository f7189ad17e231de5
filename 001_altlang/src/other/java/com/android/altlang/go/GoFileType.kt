/*
 * Presents Go sources as an optional file type bound to GoLanguage, with extension "go" and the Go
 * icon.
 */
package com.android.altlang.go

import com.android.altlang.lsp4ij.language.OptionalLanguageFileType
import javax.swing.Icon

object GoFileType : OptionalLanguageFileType(GoLanguage) {
    override fun getName(): String = "Go File"

    override fun getDescription(): String = "Go language file"

    override fun getDefaultExtension(): String = "go"

    override fun getIcon(): Icon = GoIcons.go
}
