// Stand-in for the platform LSP implementation's client manager (a project service): runs the
// registered LspIntegrationProviders on each file opened in an editor, starts the clients they ask
// for, syncs open files to the clients that serve them, and records the calls made to it.
package com.intellij.platform.lsp.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspClient
import com.intellij.platform.lsp.api.LspClientDescriptor
import com.intellij.platform.lsp.api.LspClientManager
import com.intellij.platform.lsp.api.LspIntegrationProvider
import java.util.Collections

class LspClientManagerImpl(private val project: Project) : LspClientManager() {
  private val clients = ArrayList<LspClientImpl>()

  /** Stand-in only: the calls made to this manager, in order, for a run to show. */
  val calls: MutableList<String> = Collections.synchronizedList(ArrayList())

  /** Stand-in only: every client of the project that is not stopped. */
  val allClients: List<LspClientImpl>
    @Synchronized get() = clients.toList()

  @Synchronized
  override fun getClients(providerClass: Class<out LspIntegrationProvider>): List<LspClient> =
    clients.filter { it.providerClass == providerClass }

  @Synchronized
  override fun stopClients(providerClass: Class<out LspIntegrationProvider>) {
    calls += "stopClients(${providerClass.simpleName})"
    stop(providerClass)
  }

  @Synchronized
  override fun stopAndRestartClientsIfNeeded(providerClass: Class<out LspIntegrationProvider>) {
    calls += "stopAndRestartClientsIfNeeded(${providerClass.simpleName})"
    stop(providerClass)
    val provider = LspIntegrationProvider.EP_NAME.extensionList.firstOrNull { it.javaClass == providerClass } ?: return
    openFiles().forEach { fileOpened(provider, it) }
  }

  /** Asks every provider again for the files open in editors. */
  suspend fun onProjectRootsChanged() = synchronized(this) {
    calls += "onProjectRootsChanged()"
    openFiles().forEach { fileOpened(it) }
  }

  /** Runs the providers on the file, then syncs it to every running client that serves it. */
  @Synchronized
  fun fileOpened(file: VirtualFile) {
    LspIntegrationProvider.EP_NAME.extensionList.forEach { fileOpened(it, file) }
    clients.filter { it.descriptor.isSupportedFile(file) }.forEach { it.didOpen(file) }
  }

  @Synchronized
  fun fileClosed(file: VirtualFile) {
    clients.forEach { it.didClose(file) }
  }

  private fun fileOpened(provider: LspIntegrationProvider, file: VirtualFile) {
    provider.fileOpened(project, file, object : LspIntegrationProvider.LspClientStarter {
      override fun ensureClientStarted(descriptor: LspClientDescriptor) = ensureClientStarted(provider, descriptor, file)
    })
  }

  /** A client of the provider whose descriptor (of the same class) serves the file is reused. */
  private fun ensureClientStarted(provider: LspIntegrationProvider, descriptor: LspClientDescriptor, file: VirtualFile) {
    val existing = clients.firstOrNull {
      it.providerClass == provider.javaClass && it.descriptor.javaClass == descriptor.javaClass && it.descriptor.isSupportedFile(file)
    }
    if (existing != null) {
      existing.didOpen(file)
      return
    }
    calls += "ensureClientStarted($descriptor)"
    val client = LspClientImpl(descriptor, provider.javaClass)
    clients += client
    client.start()
    openFiles().filter { descriptor.isSupportedFile(it) }.forEach { client.didOpen(it) }
  }

  private fun stop(providerClass: Class<out LspIntegrationProvider>) {
    val stopped = clients.filter { it.providerClass == providerClass }
    clients -= stopped.toSet()
    stopped.forEach { it.stop() }
  }

  private fun openFiles(): List<VirtualFile> = FileEditorManager.getInstance(project).openFiles.toList()

  /** Stand-in only: stops every client, as closing the project would. */
  @Synchronized
  fun stopAll() {
    clients.toList().forEach { it.stop() }
    clients.clear()
  }

  companion object {
    @JvmStatic
    fun getInstanceImpl(project: Project): LspClientManagerImpl = getInstance(project) as LspClientManagerImpl
  }
}

/** Tells the project's client manager of the files opened and closed in editors. */
class LspFileListener(private val project: Project) : FileEditorManagerListener {
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) = LspClientManagerImpl.getInstanceImpl(project).fileOpened(file)

  override fun fileClosed(source: FileEditorManager, file: VirtualFile) = LspClientManagerImpl.getInstanceImpl(project).fileClosed(file)
}
