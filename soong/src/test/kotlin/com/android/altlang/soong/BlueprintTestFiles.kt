/*
 * Loads the Soong plug-in, opens the root folder as a project and keeps it, so that parse can
 * write text under that root and return the plug-in's PSI for it. errors then gives the message of
 * each parse error found anywhere in such a file.
 */
package com.android.altlang.soong

import com.android.altlang.soong.psi.BlueprintFile
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Files
import java.nio.file.Path

/** Loads the plug-in as the IDE does and parses .bp files written to a project folder. */
class BlueprintTestFiles(private val root: Path) {
  val project: Project

  init {
    PluginLoader.load("com.android.altlang.soong")
    project = ProjectManager.getInstance().loadAndOpenProject(root.toString())
  }

  fun parse(text: String, name: String = "Android.bp"): BlueprintFile {
    val path = root.resolve(name)
    // Makes any missing folders, so a name such as "lib/Android.bp" can be written.
    Files.createDirectories(path.parent)
    Files.writeString(path, text)
    // The !! throws if the file system does not find the file just written.
    val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
    return PsiManager.getInstance(project).findFile(file) as BlueprintFile
  }

  companion object {
    fun errors(file: BlueprintFile): List<String> =
      PsiTreeUtil.findChildrenOfType(file, PsiErrorElement::class.java).map { it.errorDescription }
  }
}
