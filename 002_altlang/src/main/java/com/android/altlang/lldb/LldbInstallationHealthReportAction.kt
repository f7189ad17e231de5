/*
 * Builds a plain-text report of where each LLDB artifact resolves on this host, and opens it in an
 * editor tab. actionPerformed asks the application-level LldbPathMapper for each entry. A lookup
 * that throws is turned into null, so that entry shows as "not found" and the report still
 * completes. The deepest folder shared by all found paths is printed once as the common root. Each
 * path is then shown relative to that root, with the labels padded into one column. The action is
 * enabled and visible only when a project is open.
 */
package com.android.altlang.lldb

import com.android.sdklib.devices.Abi
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.testFramework.LightVirtualFile
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Debug action to help diagnose invalid installations of lldb-dap
 */
class LldbInstallationHealthReportAction : AnAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val mapper = service<LldbPathMapper>()

        // mapOf keeps insertion order, so report rows appear in this listing order; every label is
        // distinct, so no entry replaces another.
        val paths = mapOf(
            resolveHostExecutable(mapper, "lldb-dap"),
            "PYTHONHOME" to runCatching { mapper.getHostExecutablePythonHome() }.getOrNull(),
            "PYTHONPATH" to runCatching { mapper.getHostExecutablePythonPath() }.getOrNull(),
            "start_lldb_server.sh" to runCatching { mapper.getStartLldbServer() }.getOrNull(),
            resolveLldbServer(mapper, Abi.ARM64_V8A),
            resolveLldbServer(mapper, Abi.ARMEABI),
            resolveLldbServer(mapper, Abi.X86_64),
            resolveLldbServer(mapper, Abi.X86),
            resolveLldbServer(mapper, Abi.RISCV64),
        )

        val resolvedPaths = paths.values.filterNotNull()
        val commonRoot: Path? = getCommonPathPrefix(resolvedPaths)

        // Each label plus its colon is padded to maxWidth + 2 characters, so even the longest
        // label gets one space after its colon.
        val maxWidth = paths.keys.maxOfOrNull { it.length } ?: 0

        val builder = StringBuilder()

        if (commonRoot != null) {
            builder.append("Common Root: $commonRoot").append('\n')
            builder.append('\n')
        }

        for ((key, value) in paths) {
            val keyWithColon = "$key:"
            val displayValue: Any = value?.let { path ->
                if (commonRoot != null) trimCommonPrefix(path, commonRoot) else path
            } ?: "not found"
            builder.append(keyWithColon.padEnd(maxWidth + 2) + displayValue).append('\n')
        }

        val reportText = builder.toString()
        val virtualFile = LightVirtualFile("lldb-health-report.txt", reportText)
        FileEditorManager.getInstance(project).openFile(virtualFile, true)
    }

    /**
     * Starts from the first normalized path and moves up to the parent until every other path lies
     * under it; for example, /a/b/c and /a/d give /a.
     */
    private fun getCommonPathPrefix(paths: List<Path>): Path? {
        if (paths.isEmpty()) return null

        var commonPrefix = paths.first().normalize()

        for (path in paths.drop(1)) {
            val normalizedPath = path.normalize()
            // Path.startsWith compares whole name elements, so /a/bc is not treated as lying under
            // /a/b.
            while (commonPrefix?.let { normalizedPath.startsWith(it) } == false) {
                commonPrefix = commonPrefix.parent
            }
            // Null appears once the walk passes the top of the path, meaning no shared ancestor
            // exists, so no root line is printed.
            if (commonPrefix == null) return null
        }

        return commonPrefix
    }

    private fun trimCommonPrefix(path: Path, commonPathPrefix: Path): Path {
        return if (path.startsWith(commonPathPrefix)) {
            val relative = commonPathPrefix.relativize(path)
            // A path equal to the root relativizes to an empty path, which is shown as "." instead
            // of a blank.
            if (relative.toString().isEmpty()) Paths.get(".") else relative
        } else {
            path
        }
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.project != null
    }

    private fun resolveHostExecutable(mapper: LldbPathMapper, name: String): Pair<String, Path?> {
        return name to runCatching { mapper.getHostExecutable(name) }.getOrNull()
    }

    private fun resolveLldbServer(mapper: LldbPathMapper, abi: Abi): Pair<String, Path?> {
        val key = "$abi/lldb-server"
        return key to runCatching { mapper.getLldbServer(abi) }.getOrNull()
    }
}
