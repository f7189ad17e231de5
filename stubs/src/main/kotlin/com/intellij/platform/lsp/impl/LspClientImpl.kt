// Stand-in for the platform LSP implementation's client: starts the descriptor's command line and
// speaks LSP over the process with lsp4j (initialize with the project's content roots as workspace
// folders, initialized, didOpen/didClose of the files it serves, shutdown and exit).
package com.intellij.platform.lsp.impl

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspClient
import com.intellij.platform.lsp.api.LspClientDescriptor
import com.intellij.platform.lsp.api.LspIntegrationProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import standin.languageclient.connectLanguageServer
import standin.languageclient.initializeParams

class LspClientImpl(
  override val descriptor: LspClientDescriptor,
  override val providerClass: Class<out LspIntegrationProvider>,
) : LspClient {
  enum class State { NotStarted, Running, Failed, Stopped }

  var state = State.NotStarted
    private set
  var commandLine: GeneralCommandLine? = null
    private set
  var error: Throwable? = null
    private set

  /** The files synced to the server (by didOpen, until didClose). */
  val openedFiles = LinkedHashSet<VirtualFile>()

  private var process: Process? = null
  private var server: LanguageServer? = null

  /** Stand-in only: the started process's id. */
  val pid: Long? get() = process?.pid()

  /** Server-to-client messages; the stand-in takes them and shows nothing. */
  private class Client : LanguageClient {
    override fun telemetryEvent(`object`: Any?) {}
    // Diagnostics are dropped here, whereas the platform's LSP support shows them as highlighting
    // in the editor.
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {}
    override fun showMessage(messageParams: MessageParams?) {}
    override fun showMessageRequest(requestParams: ShowMessageRequestParams?): CompletableFuture<MessageActionItem?> =
      CompletableFuture.completedFuture(null)
    override fun logMessage(message: MessageParams?) {}
  }

  fun start() {
    try {
      val commandLine = descriptor.createCommandLine().also { commandLine = it }
      val process = commandLine.createProcess().also { process = it }
      val remote = connectLanguageServer(Client(), process.inputStream, process.outputStream)
      remote.initialize(initializeParams(descriptor.project)).get(60, TimeUnit.SECONDS)
      remote.initialized(InitializedParams())
      server = remote
      state = State.Running
    } catch (e: Exception) {
      error = e
      state = State.Failed
      process?.destroy()
    }
  }

  fun didOpen(file: VirtualFile) {
    val remote = server ?: return
    if (state != State.Running || !openedFiles.add(file)) return
    // The text is the file's saved content, decoded with the default charset, and no didChange
    // ever follows; the platform sends the editor document's text and then its edits.
    val text = String(file.contentsToByteArray())
    remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(descriptor.getFileUri(file), file.extension ?: "", 1, text)))
  }

  fun didClose(file: VirtualFile) {
    if (state != State.Running || !openedFiles.remove(file)) return
    server?.textDocumentService?.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(descriptor.getFileUri(file))))
  }

  fun stop() {
    if (state == State.Running) {
      try {
        server?.shutdown()?.get(30, TimeUnit.SECONDS)
        server?.exit()
        process?.waitFor(10, TimeUnit.SECONDS)
      } finally {
        process?.destroy()
      }
    }
    state = State.Stopped
  }

  override fun toString(): String = "$descriptor: $state"
}
