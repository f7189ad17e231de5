@file:JvmName("BlueprintParserDefinitionKt")

package com.android.altlang.soong

import com.intellij.psi.tree.IFileElementType

/**
 * Root element type of every Blueprint file tree, tied to SoongLanguage.
 */
internal val FILE_ELEMENT_TYPE: IFileElementType = IFileElementType("Blueprint", SoongLanguage.INSTANCE)
