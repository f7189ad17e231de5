/*
 * An editor action that jumps from the selected file to the Blueprint entry that lists it. It
 * walks up from the file through each parent directory and asks the srcs index for references to
 * each path. The first path with any references wins. Among those references, one whose extension
 * matches the starting file is preferred, and otherwise the first is opened. If no path is
 * referenced at all, the action opens the nearest Android.bp found by climbing directories.
 */
package com.android.altlang.soong.actions

import com.android.altlang.soong.psi.ext.unquotedText
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

import java.io.File

class OpenCorrespondingBlueprintFile: AnAction() {
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val startingFile = event.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // For Foo.kt this is "kt". For a file with no extension it is empty, which then only matches
    // references that have no extension either.
    val extension = File(startingFile.path).extension

    // try opening based on opening srcs reference
    var current: VirtualFile? = startingFile
    // Ancestor directories are queried too, so a reference indexed under a directory's path can
    // match.
    while (current != null) {
      if (tryOpenByFile(project, current, extension)) return
      current = current.parent
    }

    // if fails, then open based on current directory's Android.bp
    openByHeuristic(project, startingFile)
  }

  private fun tryOpenByFile(
    project: Project, startingFile: VirtualFile, preferredExtension: String): Boolean {
    val srcFileRefs = BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(
        project, startingFile.path)

    for (ref in srcFileRefs) {
      val refExt = File(ref.unquotedText).extension
      // Return to the first src file with the appropriate preferred extension.
      if (refExt == preferredExtension) {
        val descriptor = OpenFileDescriptor(
            project, ref.containingFile.virtualFile, ref.textOffset)
        descriptor.navigate(true)
        return true
      }
    }
    // If not found, return the first src file.
    for (ref in srcFileRefs) {
      val descriptor = OpenFileDescriptor(
          project, ref.containingFile.virtualFile, ref.textOffset
      )
      descriptor.navigate(true)
      return true
    }
    return false
  }

  private fun openByHeuristic(project: Project, startingFile: VirtualFile) {
    val androidBp = findAndroidBp(startingFile) ?: return
    val file = LocalFileSystem.getInstance().findFileByIoFile(androidBp) ?: return
    FileEditorManager.getInstance(project).openFile(file, true)
  }

  fun findAndroidBp(startingFile: VirtualFile): File? {
    // A directory starts the search itself, and a file starts at its parent. For example, for
    // a/b/Foo.kt, a/b/Android.bp is checked before a/Android.bp.
    var currentDir = if (startingFile.isDirectory) startingFile else startingFile.parent
    while (currentDir != null) {
      val androidBp = currentDir.findChild("Android.bp")
      // A directory named Android.bp is skipped, and the climb continues upward.
      if (androidBp != null && !androidBp.isDirectory) {
        return File(androidBp.path)
      }
      currentDir = currentDir.parent
    }

    return null
  }
}
