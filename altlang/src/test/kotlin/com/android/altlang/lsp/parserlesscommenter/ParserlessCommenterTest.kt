/*
 * Tests the commenter that comments and uncomments text by plain string rules, using the
 * delimiters of a Commenter registered for the file's language. Delimiters and its subclasses
 * supply fixed delimiters, and OwnCommenter also implements SelfManagingCommenter. The first two
 * tests go through the IDE's comment provider extension point. The rest call ParserlessCommenter
 * directly, with a State built by settings, and check the edited DocumentImpl text and the
 * returned ranges.
 */
package com.android.altlang.lsp.parserlesscommenter

import com.android.altlang.PlatformLspTestProject
import com.intellij.codeInsight.generation.CommenterDataHolder
import com.intellij.codeInsight.generation.SelfManagingCommenter
import com.intellij.lang.Commenter
import com.intellij.lang.LanguageCommenters
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.templateLanguages.MultipleLangCommentProvider
import java.lang.reflect.Proxy
import java.nio.file.Path
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Any of the three delimiters may be null, and the commented-block prefix and suffix are always
 * null.
 */
open class Delimiters(private val line: String?, private val blockPrefix: String?, private val blockSuffix: String?) : Commenter {
  override fun getLineCommentPrefix() = line
  override fun getBlockCommentPrefix() = blockPrefix
  override fun getBlockCommentSuffix() = blockSuffix
  override fun getCommentedBlockCommentPrefix(): String? = null
  override fun getCommentedBlockCommentSuffix(): String? = null
}

class SlashCommenter : Delimiters("//", "/*", "*/")

/**
 * Every call on this proxy returns null; OwnCommenter delegates its SelfManagingCommenter members
 * to it.
 */
@Suppress("UNCHECKED_CAST")
private val unusedSelfManaging = Proxy.newProxyInstance(Delimiters::class.java.classLoader,
  arrayOf(SelfManagingCommenter::class.java)) { _, _, _ -> null } as SelfManagingCommenter<CommenterDataHolder>

/** A commenter that manages itself (its members are not called here). */
class OwnCommenter : Delimiters("#", null, null), SelfManagingCommenter<CommenterDataHolder> by unusedSelfManaging

/** The parserless commenter job, and the line and block rules it rests on. */
class ParserlessCommenterTest {
  @TempDir
  lateinit var temp: Path

  /**
   * Both space flags default to false, so a bare settings() adds no space after a line prefix or
   * inside block delimiters.
   */
  private fun settings(lineSpace: Boolean = false, blockSpace: Boolean = false) =
    ParserlessCommenter.State(CommonCodeStyleSettings().apply {
      LINE_COMMENT_ADD_SPACE = lineSpace
      BLOCK_COMMENT_ADD_SPACE = blockSpace
    })

  /**
   * Asks the one comment provider that accepts the file for its line commenter; single fails the
   * test if no provider, or more than one, accepts it. The Editor supplies only the document and a
   * component.
   */
  private fun lineCommenter(psiFile: PsiFile, document: Document) =
    MultipleLangCommentProvider.EP_NAME.extensionList.single { it.canProcess(psiFile, psiFile.viewProvider) }
      .getLineCommenter(psiFile, object : Editor {
        override fun getDocument() = document
        override fun getComponent() = JPanel()
      }, psiFile.viewProvider.baseLanguage, psiFile.viewProvider.baseLanguage)

  @Test
  fun `a parserless file with a registered commenter is commented through ParserlessCommenter`() {
    val ide = PlatformLspTestProject(temp)
    ide.register("com.intellij.lang.commenter", "language" to "vsidl", "implementationClass" to SlashCommenter::class.java.name)
    val psiFile = PsiManager.getInstance(ide.project).findFile(ide.file("a.vsidl", "a\n  b\n"))!!
    // The commenter edits this separate document, not the file's own text, so the offsets below
    // refer to it.
    val document = DocumentImpl("a\n  b\n")
    val commenter = assertInstanceOf(ParserlessCommenter::class.java, lineCommenter(psiFile, document))
    val state = commenter.createLineCommentingState(0, 1, document, psiFile)
    commenter.commentLine(1, 4, document, state)
    commenter.commentLine(0, 0, document, state)
    assertEquals("//a\n  //b\n", document.text)
    // In "//a\n  //b\n" the second "//" starts at offset 6, after the two spaces kept as
    // indentation.
    assertTrue(commenter.isLineCommented(1, 6, document, state))
    commenter.uncommentLine(1, 6, document, state)
    assertEquals("//a\n  b\n", document.text)

    val block = commenter.createBlockCommentingState(6, 7, document, psiFile)
    assertEquals(TextRange(6, 11), commenter.insertBlockComment(6, 7, document, block))
    assertEquals("//a\n  /*b*/\n", document.text)
    assertEquals(TextRange(6, 11), commenter.getBlockCommentRange(6, 11, document, block))
    commenter.uncommentBlockComment(6, 11, document, block)
    assertEquals("//a\n  b\n", document.text)
  }

  @Test
  fun `the provider takes only plain-text files with a commenter, and self-managing commenters as they are`() {
    val ide = PlatformLspTestProject(temp)
    val manager = PsiManager.getInstance(ide.project)
    val vsidl = manager.findFile(ide.file("a.vsidl"))!!
    val provider = ParserlessCommentProvider()
    // A vsidl file without a registered commenter is refused, and so is a .txt file even after a
    // commenter is registered for TEXT.
    assertFalse(provider.canProcess(vsidl, vsidl.viewProvider))
    val text = manager.findFile(ide.file("a.txt"))!!
    ide.register("com.intellij.lang.commenter", "language" to "TEXT", "implementationClass" to SlashCommenter::class.java.name)
    assertFalse(provider.canProcess(text, text.viewProvider))
    ide.register("com.intellij.lang.commenter", "language" to "vsidl", "implementationClass" to OwnCommenter::class.java.name)
    assertTrue(provider.canProcess(vsidl, vsidl.viewProvider))
    // Once OwnCommenter is registered for vsidl, the file is accepted and the registered
    // self-managing instance itself comes back, not a ParserlessCommenter around it.
    assertSame(LanguageCommenters.INSTANCE.forLanguage(vsidl.viewProvider.baseLanguage), lineCommenter(vsidl, DocumentImpl("")))
  }

  @Test
  fun `line comments keep indentation, space only before code, and give way to a block prefix`() {
    val slash = ParserlessCommenter(SlashCommenter())
    val spaced = settings(lineSpace = true)
    val document = DocumentImpl("  code\n  \n")
    slash.commentLine(1, 9, document, spaced)
    slash.commentLine(0, 2, document, spaced)
    assertEquals("  // code\n  //\n", document.text)
    slash.uncommentLine(0, 2, document, spaced)
    slash.uncommentLine(1, 9, document, spaced)
    assertEquals("  code\n\n", document.text)

    val lua = ParserlessCommenter(Delimiters("--", "--[[", "]]"))
    val luaText = DocumentImpl("--[[ x ]]\n-- y\n")
    assertFalse(lua.isLineCommented(0, 0, luaText, spaced))
    assertTrue(lua.isLineCommented(1, 10, luaText, spaced))
    lua.uncommentLine(0, 0, luaText, spaced)
    assertEquals("--[[ x ]]\n-- y\n", luaText.text)
  }

  @Test
  fun `without a line prefix a line is wrapped in a block comment and unwrapped`() {
    val xml = ParserlessCommenter(Delimiters(null, "<!--", "-->"))
    val state = settings()
    val document = DocumentImpl("  <a/>  \n")
    // With a null line prefix, the block prefix serves as the line comment prefix.
    assertEquals("<!--", xml.getCommentPrefix(0, document, state))
    // The comment wraps from the first non-blank character at 2 to the line's end, so the two
    // trailing spaces go inside "-->" and the indentation stays outside.
    xml.commentLine(0, 2, document, state)
    assertEquals("  <!--<a/>  -->\n", document.text)
    assertTrue(xml.isLineCommented(0, 2, document, state))
    xml.uncommentLine(0, 2, document, state)
    assertEquals("  <a/>  \n", document.text)
  }

  @Test
  fun `block comments wrap partial selections, whole lines on lines of their own, and never nest`() {
    val slash = ParserlessCommenter(SlashCommenter())
    val partial = DocumentImpl("a b c")
    assertEquals(TextRange(2, 9), slash.insertBlockComment(2, 3, partial, settings(blockSpace = true)))
    assertEquals("a /* b */ c", partial.text)
    assertEquals(TextRange(2, 9), slash.getBlockCommentRange(2, 9, partial, settings()))
    slash.uncommentBlockComment(2, 9, partial, settings(blockSpace = true))
    assertEquals("a b c", partial.text)

    val lines = DocumentImpl("x\ny\n")
    assertEquals(TextRange(0, 10), slash.insertBlockComment(0, 4, lines, settings(blockSpace = true)))
    assertEquals("/*\nx\ny\n*/\n", lines.text)
    // The delimiter lines end in CRLF here; uncommenting removes each one with its line break and
    // keeps the body's "\r\n".
    val crlf = DocumentImpl("/*\r\nx\r\n*/\r\n")
    slash.uncommentBlockComment(0, crlf.textLength, crlf, settings())
    assertEquals("x\r\n", crlf.text)

    val nested = DocumentImpl("x /*y*/ z")
    assertEquals(TextRange(1, 13), slash.insertBlockComment(1, 9, nested, settings()))
    assertEquals("x /*y*/ /*z*/", nested.text)
    // From offset 0 the range starts at the code x, so no comment range is found; from 1 it skips
    // the space and spans both comments, 2..13.
    assertNull(slash.getBlockCommentRange(0, nested.textLength, nested, settings()))
    assertEquals(TextRange(2, 13), slash.getBlockCommentRange(1, 13, nested, settings()))

    val python = ParserlessCommenter(Delimiters("#", "\"\"\"", "\"\"\""))
    val quoted = DocumentImpl("a \"\"\" b")
    // The selection contains three double quotes, the same text as the block prefix and suffix, so
    // no comment is inserted and null comes back.
    assertNull(python.insertBlockComment(0, 7, quoted, settings()))
    assertEquals("a \"\"\" b", quoted.text)
  }
}
