/*
 * Finds the workspace root by walking up from the file to the first directory containing a .repo
 * directory.
 */
package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintFile
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

fun BlueprintFile.workspaceRoot(): VirtualFile? {
  var currentDirectory: VirtualFile? = this.virtualFile
  while (currentDirectory != null) {
    val repoSubfolder = File(currentDirectory.path).resolve(".repo")
    if (repoSubfolder.isDirectory) {
      return currentDirectory
    }

    val parent = currentDirectory.parent

    if (parent != null) {
      currentDirectory = parent
    } else {
      // With no .repo anywhere, the topmost ancestor is the result, so null comes only from a
      // missing virtual file.
      return currentDirectory
    }
  }

  return null
}
