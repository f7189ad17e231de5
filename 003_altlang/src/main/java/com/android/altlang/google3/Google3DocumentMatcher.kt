/*
 * Decides whether the language server serves a file: some registered Google3PathProvider must
 * claim it, some CiderLspSupportFileProvider must list its extension, and supportsLanguageServices
 * must allow it. With no registrations on either extension point the result is false; both
 * fileOpened and isSupportedFile rely on this test.
 */
package com.android.altlang.google3

import com.android.altlang.languages.optionalfiletype.supportsLanguageServices
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

val EP_NAME =
    ExtensionPointName.create<Google3PathProvider>(
        "com.android.altlang.google3.pathProvider"
    )

fun matchGoogle3Document(file: VirtualFile, project: Project): Boolean {
    val isGoogle3File = EP_NAME.extensionList.any { it.isGoogle3File(file, project) }
    val isSupportedFile =
        CiderLspSupportFileProvider.EP_NAME.extensionList.any {
            file.extension in it.getSupportedExtensions()
        }
    return isGoogle3File &&
        isSupportedFile &&
        file.supportsLanguageServices("ciderlsp")
}
