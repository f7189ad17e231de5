package com.android.altlang.vsidl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Compared with VirtualFile.extension, so there is no leading dot and case must match.
 */
const val VSIDL_EXTENSION = "vsidl"

const val PROTO_EXTENSION = "proto"

/** Returns whether [file] is a VSIDL interface description opened from the local file system. */
fun isVsidlFile(file: VirtualFile): Boolean =
  file.extension == VSIDL_EXTENSION && file.isInLocalFileSystem && !file.isDirectory

/** Returns whether [file] is a VSIDL document synced to the VSIDL LSP server for [project]. */
fun matchVsidlDocument(project: Project, file: VirtualFile): Boolean =
  matchLocalFileInVsidlWorkspace(project, file, VSIDL_EXTENSION)

/** Returns whether [file] is a `.vsidl` or `.proto` document synced to the VSIDL LSP server. */
fun matchVsidlSyncedDocument(project: Project, file: VirtualFile): Boolean =
  matchVsidlDocument(project, file) ||
    matchLocalFileInVsidlWorkspace(project, file, PROTO_EXTENSION)

/**
 * Only an already cached snapshot counts. Nothing is resolved here, so an uncached file reads as
 * unmatched.
 */
private fun matchLocalFileInVsidlWorkspace(
  project: Project,
  file: VirtualFile,
  extension: String,
): Boolean {
  // Cheap file checks run before the workspace service lookup.
  if (file.extension != extension || !file.isInLocalFileSystem || file.isDirectory) {
    return false
  }
  val snapshot =
    VsidlWorkspaceService.getInstance(project).cachedSnapshotForFile(file) ?: return false
  return snapshot.isConfigured
}
