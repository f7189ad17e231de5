// Stand-in for the platform LSP API's LspClientManager: the LSP clients of a project, by provider.
package com.intellij.platform.lsp.api

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

abstract class LspClientManager {
  abstract fun getClients(providerClass: Class<out LspIntegrationProvider>): List<LspClient>

  abstract fun stopClients(providerClass: Class<out LspIntegrationProvider>)

  /** Stops the provider's clients, then asks the provider again for the files open in editors. */
  abstract fun stopAndRestartClientsIfNeeded(providerClass: Class<out LspIntegrationProvider>)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LspClientManager = project.service()
  }
}
