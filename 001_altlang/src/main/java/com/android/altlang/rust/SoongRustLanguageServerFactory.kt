/*
 * Starts rust-analyzer for a Soong workspace and configures the LSP client for it.
 * createConnectionProvider launches the executable path taken from SoongWorkspaceService. Features
 * trims the workspace folders sent in the initialize request. LanguageClient supplies settings
 * that point rustfmt at the workspace's format config. Once the server reports that it has
 * started, the client triggers a configuration change so the server is sent those settings.
 */
package com.android.altlang.rust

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
import org.eclipse.lsp4j.InitializeParams

class SoongRustLanguageServerFactory : LanguageServerFactory {

    override fun createConnectionProvider(project: Project): StreamConnectionProvider {
        val workspaceService = project.service<SoongWorkspaceService>()
        val rustAnalyzer = workspaceService.rustAnalyzerExe
        // The command holds only the executable path, so rust-analyzer starts with no arguments
        // and is reached through the process's streams.
        return OSProcessStreamConnectionProvider(GeneralCommandLine(rustAnalyzer.path))
    }

    override fun createLanguageClient(project: Project): LanguageClient {
        return LanguageClient(project)
    }

    override fun createClientFeatures(): Features {
        return Features()
    }

    /** Filters out Android Soong build directories, jar URIs and .gen-info paths from the
     * workspace folders before they are sent to rust-analyzer.
     */
    class Features : LSPClientFeatures() {
        override fun initializeParams(initializeParams: InitializeParams) {
            // The base setup runs first, so the filter works on the folder list it produced; a
            // null list is left as it is.
            super.initializeParams(initializeParams)
            val workspaceFolders = initializeParams.workspaceFolders ?: return
            initializeParams.workspaceFolders = workspaceFolders.filter { folder ->
                val uri = folder.uri
                ! (uri.contains("/out/soong/") || uri.startsWith("jar:") || uri.contains(".gen-info"))
            }
        }
    }

    class LanguageClient(project: Project): LanguageClientImpl(project) {
        override fun createSettings(): Any? {
            val workspaceService = project.service<SoongWorkspaceService>()
            // The rustfmt config path from the workspace service is spliced into the JSON text.
            // Keys such as rustfmt are unquoted, which Gson's JsonParser accepts because it parses
            // leniently.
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
            // Only the started status acts; every other status change is ignored.
            if (serverStatus == ServerStatus.started) {
                triggerChangeConfiguration()
            }
        }
    }
}
