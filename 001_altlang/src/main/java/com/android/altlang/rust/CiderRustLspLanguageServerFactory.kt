/*
 * Builds the client features for the Rust language server. It reuses the Cider factory's Features
 * and swaps out its semantic tokens feature for one that reports no support for any file.
 */
package com.android.altlang.rust

import com.android.altlang.google3.CiderLspLanguageServerFactory
import com.intellij.psi.PsiFile
import com.redhat.devtools.lsp4ij.client.features.LSPClientFeatures
import com.redhat.devtools.lsp4ij.client.features.LSPSemanticTokensFeature

internal class CiderRustLspLanguageServerFactory : CiderLspLanguageServerFactory() {
    override fun createClientFeatures(): LSPClientFeatures = object : CiderLspLanguageServerFactory.Features() {
        // The swap happens in init, so the features object already carries it when
        // createClientFeatures returns.
        init {
            // Semantic tokens are disabled for Rust files.
            setSemanticTokensFeature(object : LSPSemanticTokensFeature() {
                override fun isSupported(file: PsiFile): Boolean = false

                override fun isSemanticTokensSupported(file: PsiFile): Boolean = false
            })
        }
    }
}
