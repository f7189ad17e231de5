package com.android.altlang.vsidl

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.ProjectWideLspClientDescriptor

import java.nio.file.Files

/** LSP client descriptor for launching the `vsidlc --lsp` subprocess for one VSIDL workspace. */
internal class PlatformVsidlLspServerDescriptor(
  project: Project,
  private val snapshot: VsidlSnapshot,
) : ProjectWideLspClientDescriptor(project, "VSIDL") {

  override fun isSupportedFile(file: VirtualFile): Boolean {
    // The file must match a configured cached snapshot and be covered by this descriptor's
    // snapshot, so a client syncs only its own workspace.
    return matchVsidlSyncedDocument(project, file) && snapshot.coversVirtualFile(file)
  }

  override fun createCommandLine(): GeneralCommandLine {
    // A missing or non-regular vsidlc path refreshes the snapshot without warnings, then fails the
    // launch.
    val vsidlcExe =
      snapshot.vsidlcExe
        ?.takeIf { Files.isRegularFile(it) }
        ?: run {
          VsidlWorkspaceService.getInstance(project)
            .refreshWorkspaceSnapshot(snapshot.workspaceRoot, emitWarnings = false)
          // The message names the expected build output path, because snapshot.vsidlcExe may be
          // null.
          throw ExecutionException(
            "vsidlc not found at " + snapshot.workspaceRoot.resolve("out/host/linux-x86/bin/vsidlc"))
        }
    // ANDROID_BUILD_TOP sets the workspace root.
    return GeneralCommandLine(vsidlcExe.toString(), "--lsp")
      .withEnvironment("ANDROID_BUILD_TOP", snapshot.workspaceRoot.toString())
  }
}
