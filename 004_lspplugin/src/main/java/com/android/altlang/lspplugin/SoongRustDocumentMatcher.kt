package com.android.altlang.lspplugin

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.redhat.devtools.lsp4ij.AbstractDocumentMatcher

/**
 * [DocumentMatcher][com.redhat.devtools.lsp4ij.DocumentMatcher] that
 * determines if a file is managed by [SoongRustLanguageServerFactory].
 */
class SoongRustDocumentMatcher : AbstractDocumentMatcher() {

    /**
     * Determines if the [file] should be managed by
     * [SoongRustLanguageServerFactory].
     */
    override fun match(file: VirtualFile, project: Project): Boolean =
        project
            .service<SoongWorkspaceService>()
            .checkRustConfiguredForFile(file.toNioPath().toFile())
}
