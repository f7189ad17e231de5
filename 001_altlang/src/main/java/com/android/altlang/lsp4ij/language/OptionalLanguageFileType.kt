package com.android.altlang.lsp4ij.language

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

/**
 * Marker class for [LanguageFileType]s used for optional LSP4IJ features.
 */
abstract class OptionalLanguageFileType(language: Language): LanguageFileType(language)
