package com.android.altlang.lspplugin

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service

import java.io.File

/**
 * A service which contains project-specific utilities specifically
 * for Soong projects.
 */
@Service(Service.Level.PROJECT)
class SoongWorkspaceService {
    companion object {
        const val RUST_ANALYZER_PATH = "prebuilts/rust/linux-x86/stable/rust-analyzer"
        const val RUST_PROJECT_PATH = "out/soong/rust-project.json"
        const val RUST_FORMAT = "build/soong/scripts/rustfmt.toml"
    }

    /**
     * This caches the last root that was found. The service is per project, so each project
     * keeps its own root.
     */
    var workspaceRoot: File? = null
        private set

    /**
     * Gets the path to the rust-analyzer executable.
     *
     * This file must exist in the workspace root at [RUST_ANALYZER_PATH].
     * If not, Rust language support will not start.
     *
     * Must only be called after [checkRustConfiguredForFile],
     * or you may receive a NullPointerException.
     */
    val rustAnalyzerExe: File get() = workspaceRoot!!.resolve(RUST_ANALYZER_PATH)
    /**
     * This has the same precondition as rustAnalyzerExe: workspaceRoot is null until a .repo
     * ancestor has been found.
     */
    val rustFormat: File get() = workspaceRoot!!.resolve(RUST_FORMAT)

    fun checkRustConfiguredForFile(source: File): Boolean {
        // A file outside any .repo tree is rejected with no warning.
        val recordedRoot = workspaceRootForFile(source) ?: return false

        val rustAnalyzerExe = recordedRoot.resolve(RUST_ANALYZER_PATH)

        if (!rustAnalyzerExe.isFile) {
            warn("""
              Rust analyzer not found at $RUST_ANALYZER_PATH.
              Rust language support is disabled.
              """.trimIndent())
            return false
        }

        val outFolderRustProject = recordedRoot.resolve(RUST_PROJECT_PATH)
        val rootFolderRustProject = recordedRoot.resolve("rust-project.json")

        // Only the root-level rust-project.json enables support. The copy under out only changes
        // which warning is shown.
        if (!rootFolderRustProject.isFile) {
            if (outFolderRustProject.isFile) {
                warn("""
                  Rust project found at $RUST_PROJECT_PATH, but it has not been symlinked to $workspaceRoot.
                  Rust language support is disabled.
                  """.trimIndent())
                return false
            }

            warn("""
              No rust-project.json found at $RUST_PROJECT_PATH. You can create it by setting SOONG_GEN_RUST_PROJECT=1 before building.
              Rust language support is disabled.
              """.trimIndent())
            return false
        }

        return true
    }

    private fun warn(content: String) {
        val notification = Notification(
          "ASfP LSP",
          "Rust configuration",
          content,
          NotificationType.WARNING
        )
        Notifications.Bus.notify(notification)
    }

    // Searches upwards from the file for a directory containing .repo and remembers it.
    private fun workspaceRootForFile(file: File): File? {
        // Using cache.
        workspaceRoot?.let {
            val filePath = file.toPath()
            val rootPath = it.toPath()
            // Whole path elements are compared. A root of /src/a matches /src/a/foo.rs, so the
            // upward search is skipped, but not /src/ab/foo.rs.
            if (filePath.startsWith(rootPath)) {
                return it
            }
        }

        // The search starts at the file itself, which never has a .repo subdirectory, and then
        // moves upwards.
        var currentDirectory: File? = file

        while (currentDirectory != null) {
            val repoSubfolder = currentDirectory.resolve(".repo")
            if (repoSubfolder.isDirectory) {
                // This overwrites the cache, so a file in another tree switches the root for every
                // later call.
                workspaceRoot = currentDirectory
                return currentDirectory
            }
            currentDirectory = currentDirectory.parentFile
        }

        return null
    }
}
