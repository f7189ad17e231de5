package com.android.altlang.vsidl

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspClientManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.seconds

/**
 * Grace period before an idle `vsidlc` server is cleaned up.
 */
private val CLEANUP_DELAY = 5.seconds

/**
 * `true` iff no file in [openFiles] is a `.vsidl` document belonging to [project].
 */
fun isVsidlServerIdle(project: Project, openFiles: Collection<VirtualFile>): Boolean =
  openFiles.none { file -> matchVsidlDocument(project, file) }

/**
 * Stops and restarts the VSIDL language clients once a closed `.vsidl` editor leaves the VSIDL
 * server idle.
 */
@Service(Service.Level.PROJECT)
class VsidlServerCleanup(private val project: Project, coroutineScope: CoroutineScope) {
  /**
   * One extra slot with DROP_OLDEST keeps tryEmit from failing or suspending, and a burst
   * collapses to one pending request.
   */
  private val requests =
    MutableSharedFlow<Unit>(
      extraBufferCapacity = 1,
      onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

  init {
    coroutineScope.launch {
      // Debounce close events so cleanup checks the editor state after a batch of them.
      requests.debounce(CLEANUP_DELAY).collect { cleanUp() }
    }
  }

  fun schedule() {
    requests.tryEmit(Unit)
  }

  private suspend fun cleanUp() {
    val clientManager = LspClientManager.getInstance(project)
    // Clients are looked up by provider class, so this covers every VSIDL client in the project.
    val provider = IntellijVsidlLspLanguageServerProvider::class.java

    // Check for VSIDL files in a read action so VFS and file index access cannot race a write.
    val shouldStop = readAction {
      // Cleanup is skipped when no VSIDL client runs; invalid open files are left out of the idle
      // check.
      clientManager.getClients(provider).isNotEmpty() &&
        isVsidlServerIdle(project, FileEditorManager.getInstance(project).openFiles.filter { it.isValid })
    }
    if (!shouldStop) {
      return
    }

    // The stop and restart run on the EDT, after the read action has ended.
    withContext(Dispatchers.EDT) { clientManager.stopAndRestartClientsIfNeeded(provider) }
  }
}
