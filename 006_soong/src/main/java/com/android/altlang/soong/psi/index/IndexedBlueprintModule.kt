/*
 * Pairs a module summary with the virtual file that holds it.
 */
package com.android.altlang.soong.psi.index

import com.intellij.openapi.vfs.VirtualFile

data class IndexedBlueprintModule(
    val file: VirtualFile,
    val summary: BlueprintModuleSummary,
)
