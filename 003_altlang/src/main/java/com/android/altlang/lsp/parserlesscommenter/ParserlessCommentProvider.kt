/*
 * Supplies line commenters for plain-text PSI files whose base language has a registered commenter
 * but no parser definition. canProcess decides whether this provider applies. getLineCommenter
 * then looks up that language's commenter, unwraps one level of nested
 * MultipleLangCommentProvider, and wraps the result in ParserlessCommenter unless it manages
 * itself.
 */
package com.android.altlang.lsp.parserlesscommenter

import com.intellij.codeInsight.generation.SelfManagingCommenter
import com.intellij.lang.Commenter
import com.intellij.lang.Language
import com.intellij.lang.LanguageCommenters
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPlainTextFile
import com.intellij.psi.templateLanguages.MultipleLangCommentProvider

/**
 * [MultipleLangCommentProvider] that handles plain-text files whose *base* language has no parser
 * definition but still has a registered language commenter.
 */
internal class ParserlessCommentProvider : MultipleLangCommentProvider {
    override fun canProcess(file: PsiFile, viewProvider: FileViewProvider): Boolean {
        val baseLanguage = viewProvider.baseLanguage

        // All four checks must pass. Excluding PlainTextLanguage keeps ordinary text files out,
        // and the commenter check matches the lookup that getLineCommenter repeats.
        return file is PsiPlainTextFile &&
            baseLanguage != PlainTextLanguage.INSTANCE &&
            LanguageParserDefinitions.INSTANCE.forLanguage(baseLanguage) == null &&
            LanguageCommenters.INSTANCE.forLanguage(baseLanguage) != null
    }

    override fun getLineCommenter(
        file: PsiFile,
        editor: Editor,
        lineStartLanguage: Language,
        lineEndLanguage: Language,
    ): Commenter? {
        // With no commenter for the base language there is no line commenter.
        val baseCommenter =
            LanguageCommenters.INSTANCE.forLanguage(file.viewProvider.baseLanguage) ?: return null
        val delegateForLanguage =
            if (baseCommenter is MultipleLangCommentProvider) {
                // A nested provider gets the same arguments, and its null result ends this method
                // with null instead of falling back to the provider itself.
                baseCommenter.getLineCommenter(file, editor, lineStartLanguage, lineEndLanguage)
                    ?: return null
            } else {
                baseCommenter
            }

        // Self-managing commenters are returned unchanged, and any other commenter is wrapped.
        return if (delegateForLanguage is SelfManagingCommenter<*>) delegateForLanguage
            else ParserlessCommenter(delegateForLanguage)
    }
}
