/*
 * Adjusts how the IDE's LSP client uses the server: formatting goes only to the server, and
 * semantic tokens, rename and document highlights are also enabled for files whose language id
 * equals CXX_LANGUAGE_ID. Each of those three overrides ORs the C/C++ check with the base class
 * decision, so other files keep the platform's default behavior.
 */
package com.android.altlang.google3

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsSupport
import com.intellij.platform.lsp.api.customization.LspFormattingSupport
import com.intellij.platform.lsp.api.customization.LspRenameCustomizer
import com.intellij.platform.lsp.api.customization.LspRenameSupport
import com.intellij.platform.lsp.api.customization.LspSemanticTokensCustomizer
import com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport
import com.intellij.psi.PsiFile

internal class CiderLspCustomization : LspCustomization() {
    // Formatting is always left to the CiderLSP server.
    override val formattingCustomizer: LspFormattingSupport =
        object : LspFormattingSupport() {
            override fun shouldFormatThisFileExclusivelyByServer(
                file: VirtualFile,
                ideCanFormatThisFileItself: Boolean,
                serverExplicitlyWantsToFormatThisFile: Boolean,
            ): Boolean {
                // Returns true whatever the two flags say, so the IDE's own formatter is never
                // used for files this client serves.
                return true
            }
        }

    // Semantic tokens are also requested from the server for C/C++ files.
    override val semanticTokensCustomizer: LspSemanticTokensCustomizer =
        object : LspSemanticTokensSupport() {
            override fun shouldAskServerForSemanticTokens(psiFile: PsiFile): Boolean {
                // The C/C++ check runs first and short-circuits, so the base class is asked only
                // for other languages.
                return psiFile.isCxxFile() || super.shouldAskServerForSemanticTokens(psiFile)
            }
        }

    // Same for rename.
    override val renameCustomizer: LspRenameCustomizer =
        object : LspRenameSupport() {
            override fun shouldRunRename(psiFile: PsiFile): Boolean {
                return psiFile.isCxxFile() || super.shouldRunRename(psiFile)
            }
        }

    // Same for document highlights.
    override val documentHighlightsCustomizer: LspDocumentHighlightsCustomizer =
        object : LspDocumentHighlightsSupport() {
            override fun shouldAskServerForDocumentHighlights(psiFile: PsiFile): Boolean {
                return psiFile.isCxxFile() || super.shouldAskServerForDocumentHighlights(psiFile)
            }
        }

    /**
     * Compares the file's language id by exact string equality with CXX_LANGUAGE_ID; a file whose
     * language has any other id falls through to the base class checks.
     */
    private fun PsiFile.isCxxFile(): Boolean {
        return language.id == CXX_LANGUAGE_ID
    }
}
