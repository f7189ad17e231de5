package com.android.altlang.vsidl

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * A capture of the LSP launch parameters for one project: the workspace root and the resolved
 * `vsidlc` executable path.
 *
 * @property workspaceRoot the workspace root directory.
 * @property vsidlcExe the resolved `vsidlc` executable path; `null` while unconfigured.
 */
data class VsidlSnapshot(
  val workspaceRoot: Path,
  val vsidlcExe: Path?,
) {
  /**
   * Whether a `vsidlc` executable was resolved.
   */
  val isConfigured: Boolean get() = vsidlcExe != null

  /**
   * Whether [filePath] lies under this project's workspace root. A file at the root itself is not
   * covered. [filePath] is `toAbsolutePath().normalize()`d before the prefix check.
   *
   * @param filePath the path to test.
   */
  fun coversFile(filePath: Path): Boolean {
    val normalized = filePath.toAbsolutePath().normalize()
    // Path.startsWith compares whole name elements, so "/ws-other" is not under "/ws".
    // workspaceRoot is not normalized here; it must already be absolute and normalized, or files
    // under it fail the check.
    return normalized != workspaceRoot && normalized.startsWith(workspaceRoot)
  }

  /**
   * [coversFile] for a [file], returning `false` when its path cannot be turned into a normalized
   * absolute [Path].
   */
  fun coversVirtualFile(file: VirtualFile): Boolean {
    // Path.of throws InvalidPathException on strings the file system cannot parse; such files
    // count as uncovered.
    val filePath = runCatching { Path.of(file.path).toAbsolutePath().normalize() }.getOrNull() ?: return false
    return coversFile(filePath)
  }
}
