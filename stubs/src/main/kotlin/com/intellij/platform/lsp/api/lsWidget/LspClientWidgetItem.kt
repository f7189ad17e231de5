// Stand-in for the platform LSP API's widget item: a language services widget row for one client.
package com.intellij.platform.lsp.api.lsWidget

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.platform.lsp.api.LspClient

open class LspClientWidgetItem(val lspClient: LspClient, currentFile: VirtualFile?) : LanguageServiceWidgetItem() {
  override val widgetActionText: String
    get() = lspClient.descriptor.presentableName
}
