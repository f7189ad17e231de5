/*
 * Decides, per source file, whether Rust language support can run inside a repo workspace, by
 * finding the workspace root and checking it for the prebuilt rust-analyzer and a
 * rust-project.json. The root is found by walking up from the file and cached in workspaceRoot,
 * which the rustAnalyzerExe and rustFormat getters resolve against. Each failed check posts an IDE
 * warning notification, deduplicated by its text, and returns false.
 */
package com.android.altlang.rust

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import java.io.File

@Service(Service.Level.PROJECT)
class SoongWorkspaceService() {

    /**
     * Holds the last root found; a later lookup for a file outside it replaces the value.
     */
    var workspaceRoot: File? = null
        private set
    /**
     * Both path getters throw if no root has been found yet, because they force workspaceRoot to
     * be non-null.
     */
    val rustAnalyzerExe: File
        get() = workspaceRoot!!.resolve(RUST_ANALYZER_PATH)
    val rustFormat: File
        get() = workspaceRoot!!.resolve(RUST_FORMAT)

    companion object {
        const val RUST_ANALYZER_PATH = "prebuilts/rust-toolchain/linux-x86/stable/rust-analyzer"
        const val RUST_PROJECT_PATH = "out/soong/rust-project.json"
        const val RUST_FORMAT = "build/soong/scripts/rustfmt.toml"
    }

    fun checkRustConfiguredForFile(source: File): Boolean {
        // A file outside any workspace returns false without showing a warning.
        val recordedRoot = workspaceRootForFile(source) ?: return false
        val rustAnalyzerExe = recordedRoot.resolve(RUST_ANALYZER_PATH)
        if (!rustAnalyzerExe.isFile) {
            warn(
                """
                Rust analyzer not found at $RUST_ANALYZER_PATH.
                Rust language support is disabled.
                """.trimIndent(),
            )
            return false
        }
        val outFolderRustProject = recordedRoot.resolve(RUST_PROJECT_PATH)
        val rootFolderRustProject = recordedRoot.resolve("rust-project.json")
        // Only the copy at the workspace root enables support; a file found only in the out folder
        // just selects the symlink warning.
        if (!rootFolderRustProject.isFile) {
            if (outFolderRustProject.isFile) {
                warn(
                    """
            Rust project found at $RUST_PROJECT_PATH, but it has not been symlinked to ${workspaceRoot}.
            Rust language support is disabled.
          """.trimIndent(),
                )
            } else {
                warn(
                    """
                No rust-project.json found at $RUST_PROJECT_PATH. You can create it by adding 'rust'
                in the other_languages section of .asfp-project and syncing.
                Rust language support is disabled.
                """.trimIndent(),
                )
            }
            return false
        }

        return true
    }

    /**
     * Keyed by the full message text and never cleared, so a repeated message stays silent for the
     * life of this service.
     */
    private val shownWarnings = mutableSetOf<String>()

    // Each distinct warning is shown only once.
    private fun warn(content: String) {
        if (!shownWarnings.add(content)) return
        val notification =
            Notification("ASfP LSP", "Rust configuration", content, NotificationType.WARNING)
        Notifications.Bus.notify(notification)
    }

    // The workspace root is the closest ancestor that contains a .repo folder.
    private fun workspaceRootForFile(file: File): File? {
        // Any path under the cached root reuses it without searching the disk again.
        if (workspaceRoot != null && file.toPath().startsWith(workspaceRoot!!.toPath())) {
            return workspaceRoot!!
        }
        // The walk starts at the file itself, so a directory holding .repo is its own root; for
        // /ws/a/b.rs with /ws/.repo it checks /ws/a/b.rs and /ws/a, then returns /ws.
        var currentDirectory: File? = file
        while (currentDirectory != null) {
            val repoSubfolder = File(currentDirectory, ".repo")
            if (repoSubfolder.isDirectory) {
                workspaceRoot = currentDirectory
                return currentDirectory
            }
            currentDirectory = currentDirectory.parentFile
        }
        return null
    }
}
