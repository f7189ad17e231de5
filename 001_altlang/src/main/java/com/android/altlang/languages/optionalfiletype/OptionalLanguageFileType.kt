package com.android.altlang.languages.optionalfiletype

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

/**
 * Marker class for [LanguageFileType]s used for optional LSP4IJ features.
 */
abstract class OptionalLanguageFileType(language: Language): LanguageFileType(language)
