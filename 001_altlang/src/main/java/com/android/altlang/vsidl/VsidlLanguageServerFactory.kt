/*
 * Starts the VSIDL language server for a project as a vsidlc process in LSP mode, which talks over
 * its standard streams. A file from the editor, or the project path, picks the workspace root and
 * the compiler through the workspace service. The nearest directory holding an Android.bp file
 * becomes the catalog path.
 */
package com.android.altlang.vsidl

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.redhat.devtools.lsp4ij.LanguageServerFactory
import com.redhat.devtools.lsp4ij.server.OSProcessStreamConnectionProvider
import com.redhat.devtools.lsp4ij.server.StreamConnectionProvider
import java.io.File

class VsidlLanguageServerFactory : LanguageServerFactory {

    override fun createConnectionProvider(project: Project): StreamConnectionProvider {
        val workspaceService = service<Lsp4ijVsidlWorkspaceService>()
        // Prefer the file open in the editor, otherwise fall back to the project base path.
        val file = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()?.toNioPath()?.toFile()
            ?: project.basePath?.let { File(it) }
        
        // Both lookups throw through error() when they fail, so no server process is started
        // without a root and a built compiler.
        val workspaceRoot = file?.let { workspaceService.getWorkspaceRoot(it) }
            ?: error("Workspace root not found for project ${project.name}")

        val vsidlcExe = file?.let { workspaceService.getVsidlcExe(it) }
            ?: error("vsidlc not found for project ${project.name}")

        val catalogPath = findCatalogPath(file)

        val commandLine = GeneralCommandLine(
            vsidlcExe.path,
            "--lsp",
            "--catalog-path", catalogPath
        ).withEnvironment("ANDROID_BUILD_TOP", workspaceRoot.path)

        return OSProcessStreamConnectionProvider(commandLine)
    }

    // Finds the closest directory containing an Android.bp file, or falls back to the file's own directory.
    private fun findCatalogPath(file: File?): String {
        // For /ws/a/b/x.vsidl with /ws/a/Android.bp, the walk checks /ws/a/b and then returns
        // /ws/a; with no Android.bp anywhere it returns /ws/a/b.
        var dir: File? = file?.let { if (it.isDirectory) it else it.parentFile } ?: return "."
        val defaultDir = dir?.path ?: "."
        while (dir != null) {
            if (File(dir, "Android.bp").isFile) {
                return dir.path
            }
            dir = dir.parentFile
        }
        return defaultDir
    }
}
