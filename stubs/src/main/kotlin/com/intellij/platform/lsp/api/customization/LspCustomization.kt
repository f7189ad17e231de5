// Stand-in for the platform LSP API's customization: which features the IDE asks a language server
// for. By default the server is asked about files the IDE has no language support for (plain text
// and TextMate files) and formats only what it wants to or what the IDE cannot format.
package com.intellij.platform.lsp.api.customization

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

open class LspCustomization {
  open val formattingCustomizer: LspFormattingCustomizer = LspFormattingSupport()
  open val semanticTokensCustomizer: LspSemanticTokensCustomizer = LspSemanticTokensSupport()
  open val renameCustomizer: LspRenameCustomizer = LspRenameSupport()
  open val documentHighlightsCustomizer: LspDocumentHighlightsCustomizer = LspDocumentHighlightsSupport()
}

/** The language IDs of files the IDE has no own support for. */
private val NO_IDE_SUPPORT_LANGUAGE_IDS = setOf("TEXT", "textmate")

private fun PsiFile.hasNoIdeSupport(): Boolean = language.id in NO_IDE_SUPPORT_LANGUAGE_IDS

sealed class LspFormattingCustomizer

open class LspFormattingSupport : LspFormattingCustomizer() {
  open fun shouldFormatThisFileExclusivelyByServer(
    file: VirtualFile,
    ideCanFormatThisFileItself: Boolean,
    serverExplicitlyWantsToFormatThisFile: Boolean,
  ): Boolean = serverExplicitlyWantsToFormatThisFile || !ideCanFormatThisFileItself
}

sealed class LspSemanticTokensCustomizer

open class LspSemanticTokensSupport : LspSemanticTokensCustomizer() {
  open fun shouldAskServerForSemanticTokens(psiFile: PsiFile): Boolean = psiFile.hasNoIdeSupport()
}

sealed class LspRenameCustomizer

open class LspRenameSupport : LspRenameCustomizer() {
  open fun shouldRunRename(psiFile: PsiFile): Boolean = psiFile.hasNoIdeSupport()
}

sealed class LspDocumentHighlightsCustomizer

open class LspDocumentHighlightsSupport : LspDocumentHighlightsCustomizer() {
  open fun shouldAskServerForDocumentHighlights(psiFile: PsiFile): Boolean = psiFile.hasNoIdeSupport()
}
