// Stand-in for the platform LSP API's LspIntegrationProvider: told of each file opened in an
// editor, it asks the starter for the clients the file needs.
package com.intellij.platform.lsp.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.platform.lsp.api.lsWidget.LspClientWidgetItem

interface LspIntegrationProvider {
  fun fileOpened(project: Project, file: VirtualFile, clientStarter: LspClientStarter)

  /** One item per client of this provider, as [createWidgetItem] makes it. */
  fun createWidgetItems(project: Project, currentFile: VirtualFile?): List<LanguageServiceWidgetItem> =
    LspClientManager.getInstance(project).getClients(javaClass).mapNotNull { createWidgetItem(it, currentFile) }

  fun createWidgetItem(lspClient: LspClient, currentFile: VirtualFile?): LspClientWidgetItem? =
    LspClientWidgetItem(lspClient, currentFile)

  /** Starts a client for a descriptor unless one of its provider already serves the file. */
  interface LspClientStarter {
    fun ensureClientStarted(descriptor: LspClientDescriptor)
  }

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<LspIntegrationProvider>("com.intellij.platform.lsp.integrationProvider")
  }
}
