/*
 * Toggles line and block comments by scanning the document text rather than a syntax tree, using
 * delimiters taken from the wrapped Commenter. Each operation is given a State that holds the
 * file's language code style settings, and those settings decide whether a space goes between a
 * delimiter and the code. When there is no line comment prefix, line commenting wraps the line in
 * block delimiters, and line uncommenting passes the line to uncommentBlockComment. Blocks are
 * found by plain text search for the trimmed delimiters, so nesting is not tracked and the first
 * suffix after a prefix ends a block.
 */
package com.android.altlang.lsp.parserlesscommenter

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.generation.CommenterDataHolder
import com.intellij.codeInsight.generation.SelfManagingCommenter
import com.intellij.lang.Commenter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.util.text.CharArrayUtil

class ParserlessCommenter(private val delegate: Commenter) : Commenter, SelfManagingCommenter<ParserlessCommenter.State> {

    companion object {
        /**
         * Spaces and tabs only, for scans that must stop at a line break.
         */
        private const val INLINE_WHITESPACE = " \t"
        /**
         * Also skips line breaks; used between comment blocks and to trim gaps.
         */
        private const val WHITESPACE = " \t\r\n"
    }

    /**
     * Carries only the settings; the delimiters are read from the delegate on every call.
     */
    class State(val settings: CommonCodeStyleSettings) : CommenterDataHolder()

    override fun createLineCommentingState(startLine: Int, endLine: Int, document: Document, file: PsiFile): State {
        /**
         * Settings come from the file's base language, not from the language at the selection.
         */
        val settings = CodeStyle.getLanguageSettings(file, file.viewProvider.baseLanguage)
        return State(settings)
    }

    override fun createBlockCommentingState(selectionStart: Int, selectionEnd: Int, document: Document, file: PsiFile): State {
        val settings = CodeStyle.getLanguageSettings(file, file.viewProvider.baseLanguage)
        return State(settings)
    }

    // === LINE COMMENT HANDLERS ===
    override fun getCommentPrefix(line: Int, document: Document, data: State): String? {
        // With no line prefix, the block prefix is reported, matching the block fallback in
        // commentLine.
        return lineCommentPrefix ?: blockCommentPrefix
    }

    override fun isLineCommented(line: Int, offset: Int, document: Document, data: State): Boolean {
        val chars = document.charsSequence
        // Trimmed so that a prefix such as "// " still matches a line written as "//foo".
        val lineCommentPrefixTrimmed = lineCommentPrefix?.trimEnd()
        if (lineCommentPrefixTrimmed != null) {
            return hasLineCommentPrefixAt(chars, offset, lineCommentPrefixTrimmed)
        }
        val startPrefix = blockCommentPrefix?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val endSuffix = blockCommentSuffix?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // Gives the offset just after the line's last character that is not a space or tab, so
        // trailing blanks do not hide the suffix.
        val lineEndOffset = CharArrayUtil.shiftBackward(chars, document.getLineEndOffset(line) - 1, INLINE_WHITESPACE) + 1
        return (lineEndOffset - offset) >= (startPrefix.length + endSuffix.length) &&
            CharArrayUtil.regionMatches(chars, offset, startPrefix) &&
            CharArrayUtil.regionMatches(chars, lineEndOffset - endSuffix.length, endSuffix)
    }

    override fun commentLine(line: Int, offset: Int, document: Document, data: State) {
        val linePrefix = lineCommentPrefix
        if (linePrefix != null) {
            val chars = document.charsSequence
            val afterWhitespaceOffset = CharArrayUtil.shiftForward(chars, offset, INLINE_WHITESPACE)
            // True only when something other than spaces or tabs comes before the line break or
            // the end of text.
            val hasCodeOnLine = afterWhitespaceOffset < document.textLength &&
                chars[afterWhitespaceOffset] != '\n' && chars[afterWhitespaceOffset] != '\r'
            // With "//" and the add-space setting, "foo" becomes "// foo", while a blank line gets
            // a bare "//" and no trailing space.
            val finalPrefix = if (data.settings.LINE_COMMENT_ADD_SPACE && !linePrefix.endsWith(' ') && hasCodeOnLine) {
                "$linePrefix "
            } else {
                linePrefix
            }
            document.insertString(offset, finalPrefix)
        } else {
            val startPrefix = blockCommentPrefix ?: return
            val endSuffix = blockCommentSuffix ?: return
            val lineEndOffset = document.getLineEndOffset(line)
            // The suffix goes in first because lineEndOffset was computed beforehand, and
            // inserting the prefix first would leave it pointing too early.
            document.insertString(lineEndOffset, endSuffix)
            document.insertString(offset, startPrefix)
        }
    }

    override fun uncommentLine(line: Int, offset: Int, document: Document, data: State) {
        val chars = document.charsSequence
        val linePrefix = lineCommentPrefix
        if (linePrefix != null) {
            val linePrefixTrimmed = linePrefix.trimEnd()
            // Leaves the line unchanged when the prefix is absent or is really the start of a
            // block comment.
            if (!hasLineCommentPrefixAt(chars, offset, linePrefixTrimmed)) return

            // At most one space after the prefix is removed: with "//" and the setting on, "//
            // foo" becomes "foo" but "//  foo" becomes " foo".
            val hasTrailingSpace = linePrefix.endsWith(' ') || data.settings.LINE_COMMENT_ADD_SPACE
            val endOffset = if (hasTrailingSpace && StringUtil.isChar(chars, offset + linePrefixTrimmed.length, ' ')) {
                offset + linePrefixTrimmed.length + 1
            } else {
                offset + linePrefixTrimmed.length
            }
            document.deleteString(offset, endOffset)
            // Clear a line that is left with only whitespace
            val lineStart = document.getLineStartOffset(line)
            val lineEnd = document.getLineEndOffset(line)
            // An emptied line is cleared completely, and that also drops any indentation before
            // the old comment.
            if (CharArrayUtil.isEmptyOrSpaces(document.charsSequence, lineStart, lineEnd)) {
                document.deleteString(lineStart, lineEnd)
            }
        } else {
            // Offset just after the last character that is not a space or tab; the block handler
            // then accepts the line only if it holds nothing but comment blocks.
            val endOffset = CharArrayUtil.shiftBackward(chars, document.getLineEndOffset(line) - 1, INLINE_WHITESPACE) + 1
            if (endOffset > offset) {
                uncommentBlockComment(offset, endOffset, document, data)
            }
        }
    }

    /**
     * Returns true only when the trimmed line prefix is at offset and is not just the start of a
     * longer block prefix found there. For example, with a hypothetical line prefix "#" and block
     * prefix "#[", text "#[x" is rejected. An empty prefix never matches.
     */
    private fun hasLineCommentPrefixAt(chars: CharSequence, offset: Int, lineCommentPrefixTrimmed: String): Boolean {
        if (lineCommentPrefixTrimmed.isEmpty() || !CharArrayUtil.regionMatches(chars, offset, lineCommentPrefixTrimmed)) {
            return false
        }
        val blockCommentPrefixTrimmed = blockCommentPrefix?.trim()
        return blockCommentPrefixTrimmed == null ||
            blockCommentPrefixTrimmed.length <= lineCommentPrefixTrimmed.length ||
            !blockCommentPrefixTrimmed.startsWith(lineCommentPrefixTrimmed) ||
            !CharArrayUtil.regionMatches(chars, offset, blockCommentPrefixTrimmed)
    }

    // === BLOCK COMMENT HANDLERS ===
    override fun getBlockCommentPrefix(selectionStart: Int, document: Document, data: State): String? {
        return blockCommentPrefix
    }

    override fun getBlockCommentSuffix(selectionEnd: Int, document: Document, data: State): String? {
        return blockCommentSuffix
    }

    override fun getBlockCommentRange(selectionStart: Int, selectionEnd: Int, document: Document, data: State): TextRange? {
        // An empty or reversed selection has no block range.
        if (selectionStart >= selectionEnd) return null
        val chars = document.charsSequence
        val foundBlocks = findPureCommentBlocks(chars, selectionStart, selectionEnd) ?: return null
        // The range runs from the first block's start to the last block's end, so whitespace
        // around the selection is left out.
        return TextRange(foundBlocks.first().startOffset, foundBlocks.last().endOffset)
    }

    override fun insertBlockComment(startOffset: Int, endOffset: Int, document: Document, data: State): TextRange? {
        val commentPrefix = blockCommentPrefix ?: return null
        val commentSuffix = blockCommentSuffix ?: return null

        val commentPrefixTrimmed = commentPrefix.trim().takeIf { it.isNotEmpty() } ?: return null
        val commentSuffixTrimmed = commentSuffix.trim().takeIf { it.isNotEmpty() } ?: return null
        val chars = document.charsSequence

        // When prefix and suffix are the same string, a selection that already contains it is
        // refused, because its opening and closing uses cannot be told apart.
        if (commentPrefixTrimmed == commentSuffixTrimmed && CharArrayUtil.indexOf(chars, commentPrefixTrimmed, startOffset, endOffset) != -1) {
            return null
        }

        val blocks = findExistingBlocksInRange(chars, startOffset, endOffset, commentPrefixTrimmed, commentSuffixTrimmed)

        if (blocks.isEmpty() && isFullLineSelection(chars, startOffset, endOffset, document.textLength)) {
            // A newline is added only if the prefix does not already end with one.
            val prefixFinal = commentPrefix.takeIf { it.endsWith('\n') } ?: "$commentPrefix\n"
            // Any leading newline is dropped, since endOffset already follows a line break unless
            // it is at the end of the text.
            val suffixFinal = commentSuffix.removePrefix("\n") + "\n"

            document.insertString(endOffset, suffixFinal)
            document.insertString(startOffset, prefixFinal)
            return TextRange(startOffset, endOffset + prefixFinal.length + suffixFinal.length)
        }

        // Spaces are added inside the delimiters only when the setting is on and the delimiter
        // lacks one.
        val finalPrefix = if (data.settings.BLOCK_COMMENT_ADD_SPACE && !commentPrefix.endsWith(' ')) "$commentPrefix " else commentPrefix
        val finalSuffix = if (data.settings.BLOCK_COMMENT_ADD_SPACE && !commentSuffix.startsWith(' ')) " $commentSuffix" else commentSuffix

        if (blocks.isEmpty()) {
            // The suffix goes in before the prefix so that endOffset still marks the end of the
            // selection.
            document.insertString(endOffset, finalSuffix)
            document.insertString(startOffset, finalPrefix)
            return TextRange(startOffset, endOffset + finalPrefix.length + finalSuffix.length)
        }

        val uncommentedGaps = findUncommentedGaps(chars, startOffset, endOffset, blocks)
        var totalDelta = 0
        // Gaps are handled from last to first so that earlier gap offsets stay valid; in the
        // example each of the two gaps adds 3 + 3 characters, so totalDelta is 12.
        for (gap in uncommentedGaps.asReversed()) {
            document.insertString(gap.endOffset, finalSuffix)
            document.insertString(gap.startOffset, finalPrefix)
            totalDelta += finalPrefix.length + finalSuffix.length
        }
        return TextRange(startOffset, endOffset + totalDelta)
    }

    override fun uncommentBlockComment(startOffset: Int, endOffset: Int, document: Document, data: State) {
        val commentPrefix = blockCommentPrefix ?: return
        val commentSuffix = blockCommentSuffix ?: return

        val commentPrefixTrimmed = commentPrefix.trim().takeIf { it.isNotEmpty() } ?: return
        val commentSuffixTrimmed = commentSuffix.trim().takeIf { it.isNotEmpty() } ?: return

        val chars = document.charsSequence
        // Does nothing unless the range is made only of comment blocks separated by whitespace.
        val blocks = findPureCommentBlocks(chars, startOffset, endOffset) ?: return

        // A space next to a delimiter is removed only where one would have been inserted: either
        // the delimiter carries it or the setting adds it.
        val expectStartTrailingSpace = commentPrefix.endsWith(' ') || data.settings.BLOCK_COMMENT_ADD_SPACE
        val expectEndLeadingSpace = commentSuffix.startsWith(' ') || data.settings.BLOCK_COMMENT_ADD_SPACE

        // First compute the ranges to delete (in forward order)
        val rangesToDelete = blocks.map { block ->
            computeDelimiterRangesToDelete(chars, block, commentPrefixTrimmed, commentSuffixTrimmed, expectStartTrailingSpace, expectEndLeadingSpace)
        }

        // Then delete in reverse order (from end to start) to avoid offset shifts
        for ((startRange, endRange) in rangesToDelete.asReversed()) {
            // Within a block the end is removed before the start, and blocks go from last to
            // first, so each precomputed range still refers to unchanged text.
            document.deleteString(endRange.startOffset, endRange.endOffset)
            document.deleteString(startRange.startOffset, startRange.endOffset)
        }
    }

    private fun computeDelimiterRangesToDelete(
        chars: CharSequence,
        block: TextRange,
        prefix: String,
        suffix: String,
        prefixExpectsTrailingSpace: Boolean,
        suffixExpectsLeadingSpace: Boolean
    ): Pair<TextRange, TextRange> {
        // The prefix is assumed to start exactly at the block start, because findPureCommentBlocks
        // only returns blocks that begin with it.
        val startRange = TextRange(block.startOffset, block.startOffset + prefix.length)
        var effectiveStartRange = expandSingleLineDelimiter(chars, startRange.startOffset, startRange.endOffset)
        // Only a delimiter that shares its line with code loses a following space; a delimiter
        // alone on its line already loses its whole line.
        if (prefixExpectsTrailingSpace && effectiveStartRange == startRange && StringUtil.isChar(chars, effectiveStartRange.endOffset, ' ')) {
            effectiveStartRange = effectiveStartRange.grown(1)
        }

        val hasEndDelimiter = CharArrayUtil.regionMatches(chars, block.endOffset - suffix.length, suffix)
        // If the block does not end with the suffix, an empty range is used, so nothing is deleted
        // at that end.
        val effectiveEndRange = if (hasEndDelimiter) {
            val endRange = TextRange(block.endOffset - suffix.length, block.endOffset)
            var effectiveRange = expandSingleLineDelimiter(chars, endRange.startOffset, endRange.endOffset)
            if (suffixExpectsLeadingSpace && effectiveRange == endRange) {
                val spaceOffset = effectiveRange.startOffset - 1
                if (effectiveStartRange.endOffset <= spaceOffset && StringUtil.isChar(chars, spaceOffset, ' ')) {
                    effectiveRange = TextRange(spaceOffset, effectiveRange.endOffset)
                }
            }
            effectiveRange
        } else {
            TextRange(block.endOffset, block.endOffset)
        }

        return effectiveStartRange to effectiveEndRange
    }

    private fun expandSingleLineDelimiter(chars: CharSequence, delStart: Int, delEnd: Int): TextRange {
        val lineStart = CharArrayUtil.shiftBackward(chars, delStart - 1, INLINE_WHITESPACE)
        // A lineStart of -1 means the scan reached the start of the text, which counts as a line
        // start.
        if (lineStart >= 0 && chars[lineStart] != '\n' && chars[lineStart] != '\r') return TextRange(delStart, delEnd)
        val lineBreak = CharArrayUtil.shiftForward(chars, delEnd, INLINE_WHITESPACE)
        if (lineBreak != chars.length && chars[lineBreak] != '\r' && chars[lineBreak] != '\n') return TextRange(delStart, delEnd)
        val start = lineStart + 1
        val end = when {
            lineBreak >= chars.length -> lineBreak
            // A CRLF break is removed as two characters so that no lone '\n' is left behind.
            chars[lineBreak] == '\r' && lineBreak + 1 < chars.length && chars[lineBreak + 1] == '\n' -> lineBreak + 2
            else -> lineBreak + 1
        }
        return TextRange(start, end)
    }

    // === HELPERS ===
    private fun findPureCommentBlocks(chars: CharSequence, rangeStart: Int, rangeEnd: Int): List<TextRange>? {
        // Returns null when either delimiter is missing or blank, the same as when no block is
        // found.
        val prefix = blockCommentPrefix?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val suffix = blockCommentSuffix?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val result = mutableListOf<TextRange>()
        var currentOffset = shiftForwardWhitespace(chars, rangeStart, rangeEnd)

        while (currentOffset < rangeEnd) {
            // Any text other than whitespace outside a block makes the whole range fail with null.
            if (currentOffset + prefix.length > rangeEnd || !CharArrayUtil.regionMatches(chars, currentOffset, prefix)) return null
            val suffixOffset = CharArrayUtil.indexOf(chars, suffix, currentOffset + prefix.length, rangeEnd)
            if (suffixOffset == -1) return null
            val blockEnd = suffixOffset + suffix.length
            result.add(TextRange(currentOffset, blockEnd))
            currentOffset = shiftForwardWhitespace(chars, blockEnd, rangeEnd)
        }
        // An all-whitespace range also gives null rather than an empty list.
        return result.takeIf { it.isNotEmpty() }
    }

    /**
     * Unlike findPureCommentBlocks, this allows text between blocks. It stops at the first prefix
     * that has no suffix before rangeEnd, so a block that crosses either edge of the range is not
     * found.
     */
    private fun findExistingBlocksInRange(
        chars: CharSequence,
        rangeStart: Int,
        rangeEnd: Int,
        prefix: String,
        suffix: String
    ): List<TextRange> {
        val blocks = mutableListOf<TextRange>()
        var currentOffset = rangeStart
        while (currentOffset < rangeEnd) {
            val blockStart = CharArrayUtil.indexOf(chars, prefix, currentOffset, rangeEnd)
            if (blockStart == -1) break
            val blockEnd = CharArrayUtil.indexOf(chars, suffix, blockStart + prefix.length, rangeEnd)
            if (blockEnd == -1) break
            val fullBlockEnd = blockEnd + suffix.length
            blocks.add(TextRange(blockStart, fullBlockEnd))
            currentOffset = fullBlockEnd
        }
        return blocks
    }

    /**
     * Returns the stretches before, between and after the blocks, trimmed of whitespace. Stretches
     * that are only whitespace are dropped, so an empty result means nothing needs wrapping.
     */
    private fun findUncommentedGaps(
        chars: CharSequence,
        rangeStart: Int,
        rangeEnd: Int,
        blocksInRange: List<TextRange>
    ): List<TextRange> {
        val gaps = mutableListOf<TextRange>()
        var lastEnd = rangeStart
        for (block in blocksInRange) {
            addTrimmedGapIfNonEmpty(chars, lastEnd, block.startOffset, gaps)
            lastEnd = block.endOffset
        }
        addTrimmedGapIfNonEmpty(chars, lastEnd, rangeEnd, gaps)
        return gaps
    }

    private fun addTrimmedGapIfNonEmpty(chars: CharSequence, start: Int, end: Int, out: MutableList<TextRange>) {
        val gapStart = shiftForwardWhitespace(chars, start, end)
        // The backward trim stops at gapStart, so the result is never reversed.
        val gapEnd = shiftBackwardWhitespace(chars, end, gapStart)
        if (gapStart < gapEnd) {
            out += TextRange(gapStart, gapEnd)
        }
    }

    private fun isFullLineSelection(chars: CharSequence, startOffset: Int, endOffset: Int, textLength: Int): Boolean {
        // Only '\n' is checked, so a line ending in CRLF still counts, because its '\n' comes
        // right before the next line.
        val atLineStart = startOffset == 0 || chars[startOffset - 1] == '\n'
        // endOffset must sit just after a line break or at the end of the text.
        val atLineEnd = endOffset == textLength || (endOffset > 0 && chars[endOffset - 1] == '\n')
        return atLineStart && atLineEnd
    }

    private fun shiftForwardWhitespace(chars: CharSequence, offset: Int, limit: Int): Int {
        var current = offset
        // Never moves past limit, so the result stays within the scanned range.
        while (current < limit && WHITESPACE.indexOf(chars[current]) >= 0) current++
        return current
    }

    private fun shiftBackwardWhitespace(chars: CharSequence, offset: Int, limit: Int): Int {
        var current = offset
        // Stops at limit even if whitespace continues before it.
        while (current > limit && WHITESPACE.indexOf(chars[current - 1]) >= 0) current--
        return current
    }

    // === DELEGATION ===
    override fun getLineCommentPrefix(): String? = delegate.lineCommentPrefix
    /**
     * These getters are what the other methods call as blockCommentPrefix and similar, so all
     * delimiters come from the delegate.
     */
    override fun getBlockCommentPrefix(): String? = delegate.blockCommentPrefix
    override fun getBlockCommentSuffix(): String? = delegate.blockCommentSuffix
    override fun getCommentedBlockCommentPrefix(): String? = delegate.commentedBlockCommentPrefix
    override fun getCommentedBlockCommentSuffix(): String? = delegate.commentedBlockCommentSuffix
}
