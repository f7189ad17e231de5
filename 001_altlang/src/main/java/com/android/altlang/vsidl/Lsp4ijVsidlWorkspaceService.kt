/*
 * Finds the repo workspace root for a file and the vsidlc compiler built under that root's out
 * folder, caching the root in workspaceRoot. The document matcher calls
 * checkVsidlConfiguredForFile to decide whether a file gets VSIDL support. The server factory
 * calls getWorkspaceRoot and getVsidlcExe to build its command line. Missing-compiler warnings go
 * through a notification that is deduplicated by its text.
 */
package com.android.altlang.vsidl

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import java.io.File

@Service
class Lsp4ijVsidlWorkspaceService() {

    var workspaceRoot: File? = null
        private set

    companion object {
        const val VSIDLC_PATH = "out/host/linux-x86/bin/vsidlc"
    }

    fun checkVsidlConfiguredForFile(source: File): Boolean {
        val recordedRoot = getWorkspaceRoot(source) ?: return false
        val vsidlcExe = recordedRoot.resolve(VSIDLC_PATH)
        if (!vsidlcExe.isFile) {
            // Only .vsidl files trigger the warning, so any other file that is checked fails
            // silently.
            if (source.extension == "vsidl") {
                warn(
                    """
                    VSIDL compiler (vsidlc) not found at $VSIDLC_PATH.
                    VSIDL language support is disabled.
                    """.trimIndent(),
                )
            }
            return false
        }
        return true
    }

    fun getVsidlcExe(file: File): File? {
        val recordedRoot = getWorkspaceRoot(file) ?: return null
        val vsidlcExe = recordedRoot.resolve(VSIDLC_PATH)
        // Returns null instead of warning, which leaves reporting the failure to the caller.
        return if (vsidlcExe.isFile) vsidlcExe else null
    }

    // The workspace root is the closest ancestor directory that contains a .repo folder.
    fun getWorkspaceRoot(file: File): File? {
        // Reuses the cached root when the path lies under it; a root found later replaces the cache.
        if (workspaceRoot != null && file.toPath().startsWith(workspaceRoot!!.toPath())) {
            return workspaceRoot!!
        }
        // Unlike the Rust lookup, a plain file starts the walk at its parent; for /ws/x/y.vsidl
        // with /ws/.repo it checks /ws/x, then returns /ws.
        var currentDirectory: File? = if (file.isDirectory) file else file.parentFile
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

    private val shownWarnings = mutableSetOf<String>()

    // Each distinct warning is shown only once.
    private fun warn(content: String) {
        if (!shownWarnings.add(content)) return
        val notification =
            Notification("ASfP LSP", "VSIDL configuration", content, NotificationType.WARNING)
        Notifications.Bus.notify(notification)
    }
}
