/*
 * PSI root for a Blueprint file, tied to the Soong language and always reporting the Blueprint
 * file type.
 */
package com.android.altlang.soong.psi

import com.android.altlang.soong.BlueprintFileType
import com.android.altlang.soong.SoongLanguage
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.psi.FileViewProvider

class BlueprintFile(viewProvider: FileViewProvider)
  : PsiFileBase(viewProvider, SoongLanguage.INSTANCE) {
  override fun getFileType(): BlueprintFileType = BlueprintFileType.Util.fileType
}
