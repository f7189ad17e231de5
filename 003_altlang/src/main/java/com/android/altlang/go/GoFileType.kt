/*
 * Registers .go files as a file type for GoLanguage, giving the IDE a fixed name, description,
 * default extension and icon through OptionalLanguageFileType.
 */
package com.android.altlang.go

import com.android.altlang.languages.optionalfiletype.OptionalLanguageFileType
import javax.swing.Icon

object GoFileType : OptionalLanguageFileType(GoLanguage) {
    override fun getName(): String {
        return "Go File"
    }

    override fun getDescription(): String {
        return "Go language file"
    }

    override fun getDefaultExtension(): String {
        return "go"
    }

    override fun getIcon(): Icon {
        return GoIcons.go
    }
}
