/*
 * Defines the single Soong language instance, with MIME type application/soong, and links it to
 * the bp file type.
 */
package com.android.altlang.soong

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

class SoongLanguage: Language("Soong", "application/soong") {
  companion object {
    @JvmField
    val INSTANCE: SoongLanguage = SoongLanguage()
  }

  override fun getAssociatedFileType(): LanguageFileType? = BlueprintFileType.Util.fileType
}
