// Stand-in for the platform LSP API's LspClient: one language server started for a descriptor.
package com.intellij.platform.lsp.api

interface LspClient {
  val descriptor: LspClientDescriptor

  /** The provider whose fileOpened asked for this client. */
  val providerClass: Class<out LspIntegrationProvider>
}
