package com.android.altlang.lspplugin

import com.google.gson.JsonParser
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.redhat.devtools.lsp4ij.LanguageServerFactory
import com.redhat.devtools.lsp4ij.ServerStatus
import com.redhat.devtools.lsp4ij.client.LanguageClientImpl
import com.redhat.devtools.lsp4ij.client.features.LSPClientFeatures
import com.redhat.devtools.lsp4ij.server.OSProcessStreamConnectionProvider
import com.redhat.devtools.lsp4ij.server.StreamConnectionProvider

/**
 * Defines the way in which rust-analyzer should be started.
 */
class SoongRustLanguageServerFactory : LanguageServerFactory {

    /**
     * Once a file denoted by [SoongRustDocumentMatcher] is opened,
     * this function provides a
     * [StreamConnectionProvider][com.redhat.devtools.lsp4ij.server.StreamConnectionProvider]
     * with the contents of the stdin/stdout of rust-analyzer.
     */
    override fun createConnectionProvider(project: Project): StreamConnectionProvider {
        // rustAnalyzerExe needs workspaceRoot, which checkRustConfiguredForFile sets when the
        // matcher accepts a file, before any server is created.
        val workspaceService = project.service<SoongWorkspaceService>()
        // rust-analyzer starts with no arguments, and LSP traffic runs over its stdin and stdout.
        return OSProcessStreamConnectionProvider(GeneralCommandLine(workspaceService.rustAnalyzerExe.path))
    }

    /**
     * Required to implement [LanguageServerFactory].
     */
    override fun createLanguageClient(project: Project): LanguageClient {
        return LanguageClient(project)
    }

    /**
     * Required to implement [LanguageServerFactory].
     */
    override fun createClientFeatures(): Features {
        return Features()
    }

    /**
     * Defines a custom implementation of [LanguageClientImpl].
     * Currently, just overrides [LanguageClientImpl.createSettings]
     * to send a formatter to rust-analyzer when the server starts.
     */
    class LanguageClient(project: Project) : LanguageClientImpl(project) {
        override fun createSettings(): Any? {
            val workspaceService = project.service<SoongWorkspaceService>()
            // The keys need not be quoted because Gson's JsonParser.parseString parses leniently.
            // For a root of /src, extraArgs becomes ["--config-path",
            // "/src/build/soong/scripts/rustfmt.toml"].
            val settingsJsonString = """
              {
                "rust-analyzer": {
                  rustfmt: {
                    extraArgs: [
                      "--config-path",
                      "${workspaceService.rustFormat}"
                    ]
                  }
                }
              }
              """.trimIndent()
            return JsonParser.parseString(settingsJsonString).asJsonObject
        }

        override fun handleServerStatusChanged(serverStatus: ServerStatus) {
            // Other status changes are ignored.
            if (serverStatus == ServerStatus.started) {
                // Push the settings from createSettings to the newly started server.
                triggerChangeConfiguration()
            }
        }
    }

    /**
     * Defines a custom implementation of [LSPClientFeatures].
     */
    class Features : LSPClientFeatures()
}
