/*
 * Decides whether the Soong Rust language server handles a file. The workspace service must report
 * Rust configured for the file's path, and the file must pass the claim check under the name Rust
 * Analyzer.
 */
package com.android.altlang.rust

import com.android.altlang.languages.optionalfiletype.supportsLanguageServices
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.redhat.devtools.lsp4ij.AbstractDocumentMatcher

class SoongRustDocumentMatcher : AbstractDocumentMatcher() {
    override fun match(file: VirtualFile, project: Project): Boolean {
        val workspaceService = project.service<SoongWorkspaceService>()
        val path = file.toNioPath().toFile()
        val soongAllowsRust = workspaceService.checkRustConfiguredForFile(path)

        // The && short-circuits, so the claim check and any warning it shows run only for files
        // Soong allows.
        return soongAllowsRust && file.supportsLanguageServices("Rust Analyzer")
    }
}
