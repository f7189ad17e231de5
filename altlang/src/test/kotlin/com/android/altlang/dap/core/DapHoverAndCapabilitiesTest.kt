/*
 * Tests two pieces of debugger logic: choosing the expression to evaluate at a hover offset, with
 * a small regex-based SyntaxHighlighter handed to the extractor to classify tokens, and merging a
 * capabilities event into the adapter's known capabilities. The hover cases show which tokens are
 * refused and how the fixed keyword list takes over without a working highlighter; the merge cases
 * show partial updates, copying of filters and null for an event that changes nothing.
 */
package com.android.altlang.dap.core

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.evaluation.DapHoverExpressionExtractor
import com.intellij.lang.Language
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.psi.tree.IElementType
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ExceptionBreakpointsFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DapHoverAndCapabilitiesTest {
  /** Tokens: a `"…"` string, a `// …` comment, words (`if` a keyword), single other characters. */
  private class Highlighter(private val fail: Boolean = false) : SyntaxHighlighter {
    private val language = Language.ANY
    private val string = IElementType("STRING", language)
    private val comment = IElementType("COMMENT", language)
    private val keyword = IElementType("KEYWORD", language)
    private val other = IElementType("OTHER", language)
    /**
     * Alternatives are tried in order, so a quoted string or a // comment wins over the word and
     * single-character branches; . does not match a newline, hence the separate branch, so every
     * character becomes part of some token.
     */
    private val tokens = Regex("\"[^\"]*\"|//[^\\n]*|\\w+|.|\\n")

    override fun getHighlightingLexer() = object : Lexer() {
      private lateinit var buffer: CharSequence
      private var match: MatchResult? = null
      // A highlighter built with fail = true throws here, which lets the test see the extractor
      // fall back to its keyword list.
      override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        check(!fail) { "lexer failure" }
        this.buffer = buffer
        // match is the current token; once the tokens run out it becomes null, and getTokenType
        // then returns null, which ends lexing.
        match = tokens.find(buffer, startOffset)
      }
      override fun getState() = 0
      override fun getTokenType() = match?.value?.let {
        when {
          it.startsWith("\"") -> string
          it.startsWith("//") -> comment
          it == "if" -> keyword
          else -> other
        }
      }
      // The token end is exclusive, hence range.last + 1.
      override fun getTokenStart() = match!!.range.first
      override fun getTokenEnd() = match!!.range.last + 1
      // next() searches on from the end of the current match and gives null after the last token.
      override fun advance() { match = match!!.next() }
      override fun getBufferSequence() = buffer
      override fun getBufferEnd() = buffer.length
    }

    /**
     * The comment key is derived from LINE_COMMENT rather than being it, so the note case below
     * relies on comments being recognised through that fallback key.
     */
    override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> = when (tokenType) {
      string -> arrayOf(DefaultLanguageHighlighterColors.STRING)
      comment -> arrayOf(TextAttributesKey.createTextAttributesKey("MY_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT))
      keyword -> arrayOf(DefaultLanguageHighlighterColors.KEYWORD)
      else -> emptyArray()
    }
  }

  /**
   * Hovers at the first occurrence of at, so each probe must appear first where it is meant; the
   * extractor's result is cut from text with substring.
   */
  private fun hover(text: String, at: String, highlighter: SyntaxHighlighter? = Highlighter()): String? {
    val offset = text.indexOf(at)
    return DapHoverExpressionExtractor.extract(text, offset, highlighter)?.substring(text)
  }

  @Test
  fun `hover takes the chain ending at the hovered word and refuses strings, comments, keywords and calls`() {
    val code = "if (node->child.value::x > 0) { log(self.count); \"text\" } // note\nmatch = 1"
    // Caret on x: the chain grows left over ->, . and :: back to node and stops at the
    // parenthesis.
    assertEquals("node->child.value::x", hover(code, "x >"))
    // Caret on child: the chain ends at the hovered word, so .value::x to its right is left out.
    assertEquals("node->child", hover(code, "child"))
    assertEquals("self.count", hover(code, "count"))
    assertNull(hover(code, "if"))
    // log is followed by a parenthesis, so it is treated as a call and refused.
    assertNull(hover(code, "log"))
    assertNull(hover(code, "text"))
    assertNull(hover(code, "note"))
    // Without a highlighter, or when it fails, the fixed keyword list decides.
    assertNull(hover(code, "match", null))
    assertNull(hover(code, "match", Highlighter(fail = true)))
    // With a working highlighter, match is an OTHER token rather than a keyword, so it is
    // accepted.
    assertEquals("match", hover(code, "match"))
    // Without a highlighter nothing marks the quotes as a string, so the word inside them is
    // accepted.
    assertEquals("text", hover(code, "text", null))
  }

  @Test
  fun `capability events merge what they send, leave the rest, and report no change as null`() {
    val initial = DapCapabilities(Capabilities().apply {
      supportsConfigurationDoneRequest = true
      exceptionBreakpointFilters = arrayOf(ExceptionBreakpointsFilter().apply { filter = "cpp_throw"; label = "C++ throw" })
    })

    val event = Capabilities().apply {
      supportsLogPoints = true
      exceptionBreakpointFilters = arrayOf(ExceptionBreakpointsFilter().apply { filter = "cpp_throw"; label = "C++ throw"; default_ = true })
    }
    // The event sets log points and gives the filter a default of true; the merge must keep
    // configurationDone from the initial value.
    val merged = initial.mergeEvent(event)!!
    assertTrue(merged.supportsLogPoints && merged.supportsConfigurationDoneRequest)
    assertTrue(merged.exceptionBreakpointFilters!!.single().default)
    // mergeEvent returns a new object and leaves initial unchanged.
    assertFalse(initial.supportsLogPoints)
    // Changing the event's filter after the merge must not reach merged, so merged cannot share
    // the event's filter objects.
    event.exceptionBreakpointFilters[0].default_ = false
    assertTrue(merged.exceptionBreakpointFilters!!.single().default)
    // An event that only repeats a value already set changes nothing and gives null.
    assertNull(merged.mergeEvent(Capabilities().apply { supportsConfigurationDoneRequest = true }))
  }
}
