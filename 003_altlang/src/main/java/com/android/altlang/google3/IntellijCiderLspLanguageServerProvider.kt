/*
 * Starts the project's language server client when an opened file passes matchGoogle3Document,
 * using a PlatformCiderLspServerDescriptor. The widget methods only delegate to the base
 * implementation.
 */
package com.android.altlang.google3

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.platform.lsp.api.LspClient
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.api.lsWidget.LspClientWidgetItem

/**
 * Language id that CiderLspCustomization compares against to enable server features for C/C++
 * files.
 */
internal const val CXX_LANGUAGE_ID = "C/C++"

class IntellijCiderLspLanguageServerProvider : LspIntegrationProvider {
    override fun fileOpened(
        project: Project,
        file: VirtualFile,
        clientStarter: LspIntegrationProvider.LspClientStarter,
    ) {
        // Files that fail the match open without starting the server; once the client runs, the
        // descriptor's isSupportedFile applies the same test to each file.
        if (matchGoogle3Document(file, project)) {
            clientStarter.ensureClientStarted(
                PlatformCiderLspServerDescriptor(project, "CiderLSP")
            )
        }
    }

    override fun createWidgetItems(
        project: Project,
        currentFile: VirtualFile?,
    ): List<LanguageServiceWidgetItem> {
        return super.createWidgetItems(project, currentFile)
    }

    override fun createWidgetItem(
        lspClient: LspClient,
        currentFile: VirtualFile?,
    ): LspClientWidgetItem? {
        return super.createWidgetItem(lspClient, currentFile)
    }
}
