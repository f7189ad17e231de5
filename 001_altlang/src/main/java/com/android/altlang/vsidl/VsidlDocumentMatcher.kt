/*
 * Tells LSP4IJ to attach the VSIDL server to a file only when the workspace service finds a root
 * and a built vsidlc for that file's path.
 */
package com.android.altlang.vsidl

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.redhat.devtools.lsp4ij.AbstractDocumentMatcher

class VsidlDocumentMatcher : AbstractDocumentMatcher() {
    override fun match(file: VirtualFile, project: Project): Boolean {
        val workspaceService = service<Lsp4ijVsidlWorkspaceService>()
        return workspaceService.checkVsidlConfiguredForFile(file.toNioPath().toFile())
    }
}
