package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintTopLevel
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import java.io.File

/** The workspace root is assumed to be the first directory that contains
 * a ".repo" folder. Results are cached. */
fun BlueprintFile.workspaceRoot() = CachedValuesManager.getCachedValue<VirtualFile?>(
        this, WORKSPACE_ROOT_KEY) {
    // The walk starts at the file itself, and a file never has a ".repo" subdirectory, so the
    // first real check is on its directory.
    var currentDirectory = this.virtualFile
    var result: VirtualFile? = null

    while (currentDirectory != null) {
        if (File(currentDirectory.path)
                .resolve(".repo")
                .isDirectory()) {
            result = currentDirectory
            break
        }
        val parent = currentDirectory.parent
        // Choose the topmost directory if .repo was not found.  This means the algorithm
        // wasn't able to find the workspace root.
        if (parent == null) {
            // No ".repo" anywhere, so the filesystem root is returned. The result is null only
            // when there is no virtual file.
            result = currentDirectory
        }
        currentDirectory = parent
    }

    // This depends only on this file, so adding or removing a ".repo" directory does not refresh
    // the cached root.
    CachedValueProvider.Result.create(result, this)
}


/**
 * Only the first non-null of package, license or module definition is kept for each top-level
 * item.
 */
val BlueprintFile.structuralChildren: List<NavigatablePsiElement>
    get() = children
        .mapNotNull { it as? BlueprintTopLevel }
        .mapNotNull { (it.packageDef ?: it.licenseDef ?: it.moduleDef) as NavigatablePsiElement? }

private val WORKSPACE_ROOT_KEY = Key.create<CachedValue<VirtualFile?>>(
        "BLUEPRINT_FILE_WORKSPACE_ROOT")
