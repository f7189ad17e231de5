// Stand-in for the platform LSP API's client descriptors: which files a language server serves,
// the command line that starts it, the URIs it knows files by, and the features it is asked for.
package com.intellij.platform.lsp.api

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCustomization

abstract class LspClientDescriptor(val project: Project, val presentableName: String) {
  abstract fun isSupportedFile(file: VirtualFile): Boolean

  @Throws(ExecutionException::class)
  abstract fun createCommandLine(): GeneralCommandLine

  /** The file's URL (`file:///...`). */
  open fun getFileUri(file: VirtualFile): String = file.url

  open val lspCustomization: LspCustomization = LspCustomization()

  override fun toString(): String = "$presentableName (${javaClass.simpleName})"
}

/** A descriptor whose server gets the project's content roots as workspace folders. */
abstract class ProjectWideLspClientDescriptor(project: Project, presentableName: String) :
  LspClientDescriptor(project, presentableName)
