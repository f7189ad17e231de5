/*
 * Registers files with the bp extension as the Soong file type, with the name "Soong" and a
 * blueprint.svg icon.
 */
package com.android.altlang.soong

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

import kotlin.jvm.JvmField

class BlueprintFileType: LanguageFileType(SoongLanguage.INSTANCE) {
  /**
   * Holds the one shared instance that SoongLanguage returns as its associated file type.
   */
  object  Util {
    @JvmField
    val fileType: BlueprintFileType =BlueprintFileType()
  }

  override fun getName(): String = "Soong"

  override fun getDescription(): String = "Soong files"

  override fun getDefaultExtension(): String = "bp"

  override fun getIcon(): Icon = IconLoader.getIcon("blueprint.svg", BlueprintFileType::class.java)
}
