package com.android.altlang.vsidl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspIntegrationProvider

/**
 * Bridges the IntelliJ LSP Platform into the VSIDL language for open IntelliJ projects.
 *
 * We only ask [VsidlWorkspaceService] for a cached snapshot or start its async resolver here; the
 * LSP client is started only once a configured snapshot is cached.
 */
internal class IntellijVsidlLspLanguageServerProvider : LspIntegrationProvider {

  override fun fileOpened(
    project: Project,
    file: VirtualFile,
    clientStarter: LspIntegrationProvider.LspClientStarter,
  ) {
    // Only `.vsidl` files reach this point, so opening just a `.proto` file never starts a client.
    if (!isVsidlFile(file)) {
      return
    }
    val service = VsidlWorkspaceService.getInstance(project)
    val snapshot = service.cachedSnapshotForFile(file)
    // With no cached snapshot, resolution may be scheduled, but no client is started on this open.
    if (snapshot == null) {
      // Only schedule resolution for files service hasn't already learned are outside a VSIDL
      // workspace.
      if (!service.isKnownNonRepoFile(file)) {
        service.resolveForFileAsync(file)
      }
      return
    }
    // A cached but unconfigured snapshot is always resolved again, with no non-repo check.
    if (!snapshot.isConfigured) {
      service.resolveForFileAsync(file)
      return
    }
    clientStarter.ensureClientStarted(
      PlatformVsidlLspServerDescriptor(project = project, snapshot = snapshot)
    )
  }

}
