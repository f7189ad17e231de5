/*
 * Wires one language server into lsp4ij by starting a local executable and exchanging messages
 * over its process standard streams. The client and the feature classes are open but add nothing
 * to the lsp4ij base behaviour, so both inherit it unchanged.
 */
package com.android.altlang.google3

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.redhat.devtools.lsp4ij.LanguageServerFactory
import com.redhat.devtools.lsp4ij.client.LanguageClientImpl
import com.redhat.devtools.lsp4ij.client.features.LSPClientFeatures
import com.redhat.devtools.lsp4ij.server.OSProcessStreamConnectionProvider
import com.redhat.devtools.lsp4ij.server.StreamConnectionProvider

internal open class CiderLspLanguageServerFactory : LanguageServerFactory {
    @Suppress("unused")
    open class LanguageClient(project: Project) : LanguageClientImpl(project)

    /**
     * Each connection launches a new process from the fixed path below, with no arguments.
     */
    override fun createConnectionProvider(project: Project): StreamConnectionProvider =
        OSProcessStreamConnectionProvider(GeneralCommandLine(CIDER_LSP_PATH))

    override fun createLanguageClient(project: Project): LanguageClient = LanguageClient(project)

    @Suppress("UnstableApiUsage")
    override fun createClientFeatures(): LSPClientFeatures = Features()

    @Suppress("UnstableApiUsage")
    open class Features : LSPClientFeatures()

    companion object {
        /**
         * Absolute path of the server executable launched by the connection provider.
         */
        internal const val CIDER_LSP_PATH = "/google/bin/releases/cider/ciderlsp/ciderlsp"
    }
}
