package com.android.altlang.dap.core.evaluation

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.util.TextRange
import java.util.concurrent.CancellationException

/**
 * Extracts the expression under the cursor when hovering an editor, as a dotted, scoped or arrow
 * chain ending at the hovered identifier.
 *
 * The hovered line is walked backwards while each previous chain segment is itself a valid
 * identifier, so `node->child->value` hovered on `value` resolves the whole chain.
 *
 * A token is excluded when it lies inside a comment or a string literal, is itself a keyword of
 * the language, or is a method or macro call. Receiver keywords such as `self` stay evaluable.
 *
 * The syntax highlighter's token stream is authoritative for keywords, strings and comments; when
 * it is unavailable or fails, a fixed keyword list is used instead.
 */
internal object DapHoverExpressionExtractor {
    private val log = logger<DapHoverExpressionExtractor>()

    /**
     * Syntax highlighter text attributes that rule a token under the cursor out of evaluation:
     * a string, a line comment, a block comment and a doc comment.
     */
    private val EXCLUDED_HIGHLIGHTS =
        setOf(
            DefaultLanguageHighlighterColors.STRING,
            DefaultLanguageHighlighterColors.LINE_COMMENT,
            DefaultLanguageHighlighterColors.BLOCK_COMMENT,
            DefaultLanguageHighlighterColors.DOC_COMMENT,
        )

    /** Receiver keywords, evaluable unless they lie inside a string or comment. */
    private val RECEIVER_KEYWORDS = setOf("self", "this")

    /**
     * Rust and C++ keywords, used only when no syntax highlighter tokens are available.
     */
    private val FALLBACK_KEYWORDS =
        setOf(
            // Rust keywords.
            "as", "async", "await",
            "break",
            "const", "continue", "crate",
            "dyn",
            "else", "enum", "extern",
            "false", "fn", "for",
            "if", "impl", "in",
            "let", "loop",
            "match", "mod", "move", "mut",
            "pub",
            "ref", "return",
            "static", "struct", "super",
            "trait", "true", "type",
            "unsafe", "use",
            "where", "while",
            // C++ keywords not already listed above.
            "auto",
            "bool",
            "case", "char", "class",
            "default", "delete", "do", "double",
            "float",
            "goto",
            "int", "long",
            "namespace", "new",
            "nullptr",
            "short", "signed", "sizeof",
            "switch",
            "template", "typedef", "typename",
            "union", "unsigned",
            "void", "volatile",
        )

    // The kind of token a character offset falls into.
    private enum class TokenKind { STRING_OR_COMMENT, KEYWORD, OTHER }

    // A token on the hovered line with its offset range.
    private class Token(
        val start: Int,
        val end: Int,
        val kind: TokenKind,
    )

    /**
     * @return the evaluation expression's range, or null when the hovered token is one the plugin
     *   must not evaluate: a language keyword, a string literal, a comment or a method call.
     */
    fun extract(
        text: CharSequence,
        offset: Int,
        highlighter: SyntaxHighlighter?,
    ): TextRange? {
        if (offset < 0 || offset > text.length) return null
        // Pick the identifier under or just left of the cursor.
        val anchor =
            when {
                offset < text.length && text[offset].isIdentifierPart() -> offset
                offset > 0 && text[offset - 1].isIdentifierPart() -> offset - 1
                else -> return null
            }
        var start = anchor
        while (start > 0 && text[start - 1].isIdentifierPart()) start--
        var end = anchor + 1
        while (end < text.length && text[end].isIdentifierPart()) end++
        if (!text[start].isIdentifierStart()) return null

        // Bounds of the hovered line.
        val lineStart = text.lastIndexOf('\n', start - 1) + 1
        val lineEndProbe = text.indexOf('\n', end)
        val lineEnd = if (lineEndProbe < 0) text.length else lineEndProbe

        // One pass over the hovered line feeds every check below.
        val tokens = if (highlighter != null) tokensOnLine(text, lineStart, lineEnd, highlighter) else null
        if (!isEvaluable(text, tokens, start, end)) return null
        // A call is detected on the raw text: optional spaces, an optional macro '!', then '('.
        if (isCallAfter(text, end, lineEnd)) return null
        // Keep walking backwards while the previous chain segment is itself an identifier.
        while (true) {
            val segEnd = previousSegmentEnd(text, start, lineStart) ?: break
            var segStart = segEnd
            while (segStart > lineStart && text[segStart - 1].isIdentifierPart()) segStart--
            if (segStart == segEnd || !text[segStart].isIdentifierStart()) break
            if (!isEvaluable(text, tokens, segStart, segEnd)) break
            start = segStart
        }
        return TextRange(start, end)
    }

    /**
     * Returns the end offset of the previous chain segment ending just before [start], or null when
     * the chain member before it is not a dotted, scoped or pointer segment.
     *
     * Generic arguments (`::<T>`) and array indexing (`items[0]`) are not supported: the chain stops.
     */
    private fun previousSegmentEnd(
        text: CharSequence,
        start: Int,
        lineStart: Int,
    ): Int? {
        var i = skipSpacesLeft(text, start, lineStart)
        if (i - 2 >= lineStart && text[i - 1] == ':' && text[i - 2] == ':') {
            if (i != start) return null
            i -= 2
            return i.takeIf { it > lineStart && text[it - 1].isIdentifierPart() }
        }
        if (i - 2 >= lineStart && text[i - 1] == '>' && text[i - 2] == '-') {
            i -= 2
        } else if (i - 1 >= lineStart && text[i - 1] == '.' && !(i - 2 >= lineStart && text[i - 2] == '.')) {
            // A single '.', not part of a '..' range.
            i -= 1
        } else {
            return null
        }
        return skipSpacesLeft(text, i, lineStart)
    }

    private fun skipSpacesLeft(
        text: CharSequence,
        from: Int,
        lineStart: Int,
    ): Int {
        var i = from
        while (i > lineStart && (text[i - 1] == ' ' || text[i - 1] == '\t')) i--
        return i
    }

    /**
     * True when the identifier is followed by `(`, skipping spaces and an optional macro `!`.
     */
    private fun isCallAfter(
        text: CharSequence,
        wordEnd: Int,
        lineEnd: Int,
    ): Boolean {
        var i = wordEnd
        while (i < lineEnd && (text[i] == ' ' || text[i] == '\t')) i++
        if (i < lineEnd && text[i] == '!') i++
        return i < lineEnd && text[i] == '('
    }

    private fun kindAt(
        tokens: List<Token>,
        offset: Int,
    ): TokenKind = tokens.firstOrNull { offset in it.start until it.end }?.kind ?: TokenKind.OTHER

    /**
     * Splits [lineStart]..[lineEnd] into language tokens with their kind, or returns null when
     * the syntax highlighter fails so the callers fall back to the keyword list.
     */
    private fun tokensOnLine(
        text: CharSequence,
        lineStart: Int,
        lineEnd: Int,
        highlighter: SyntaxHighlighter,
    ): List<Token>? {
        try {
            val tokens = mutableListOf<Token>()
            val lexer = highlighter.highlightingLexer
            lexer.start(text)
            while (true) {
                val type = lexer.tokenType ?: break
                if (lexer.tokenStart > lineEnd) break
                if (lexer.tokenEnd > lineStart) {
                    val keys = highlighter.getTokenHighlights(type)
                    val kind =
                        when {
                            keys.any { it.walksTo(EXCLUDED_HIGHLIGHTS) } -> TokenKind.STRING_OR_COMMENT
                            keys.any { it.walksTo(setOf(DefaultLanguageHighlighterColors.KEYWORD)) } -> TokenKind.KEYWORD
                            else -> TokenKind.OTHER
                        }
                    tokens.add(Token(lexer.tokenStart, lexer.tokenEnd, kind))
                }
                lexer.advance()
            }
            return tokens
        } catch (e: Exception) {
            if (e is ControlFlowException || e is CancellationException) throw e
            log.warn("${highlighter.javaClass.name} failed while finding the hovered expression; falling back to keywords", e)
            return null
        }
    }

    /** True when walking this key's fallback chain reaches one of [targets]. */
    private fun TextAttributesKey.walksTo(targets: Set<TextAttributesKey>): Boolean {
        var key: TextAttributesKey? = this
        while (key != null) {
            if (key in targets) return true
            key = key.fallbackAttributeKey
        }
        return false
    }

    private fun Char.isIdentifierStart(): Boolean = isLetter() || this == '_' || this == '$'

    private fun Char.isIdentifierPart(): Boolean = isLetterOrDigit() || this == '_' || this == '$'

    private fun isEvaluable(
        text: CharSequence,
        tokens: List<Token>?,
        start: Int,
        end: Int,
    ): Boolean {
        val word = text.subSequence(start, end).toString()
        if (word in RECEIVER_KEYWORDS) {
            return tokens?.let { kindAt(it, start) != TokenKind.STRING_OR_COMMENT } ?: true
        }
        return when {
            tokens == null -> word !in FALLBACK_KEYWORDS
            else -> kindAt(tokens, start) == TokenKind.OTHER
        }
    }
}
