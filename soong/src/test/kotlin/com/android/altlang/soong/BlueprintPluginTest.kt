/*
 * Checks the editor features the plug-in registers for the Soong language, each looked up the way
 * the IDE does: the file type, highlighter, brace matcher, folding builder, commenter and
 * structure view. extension fetches the language extension named com.intellij.lang.<name> for
 * Soong and fails the test when none is registered. Files are parsed into a temp project by
 * BlueprintTestFiles, which is recreated before each test.
 */
package com.android.altlang.soong

import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintTokenTypes
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.CodeDocumentationAwareCommenter
import com.intellij.lang.LanguageCommenters
import com.intellij.lang.LanguageExtension
import com.intellij.lang.PairedBraceMatcher
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.lang.folding.CustomFoldingBuilder
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.psi.TokenType
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The plug-in's editor jobs, through its plugin.xml as the IDE loads it. */
class BlueprintPluginTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var files: BlueprintTestFiles

  private val language = SoongLanguage.INSTANCE

  @BeforeEach
  fun load() {
    files = BlueprintTestFiles(temp)
  }

  private inline fun <reified T> extension(name: String): T =
    LanguageExtension<T>("com.intellij.lang.$name").forLanguage(language)!!

  @Test
  fun `bp files get the Blueprint file type and the Soong language`() {
    val type = FileTypeManager.getInstance().getFileTypeByExtension("bp")
    // The IDE holds the one instance that the language, the PSI file and the indexes use.
    assertSame(BlueprintFileType.Util.fileType, type)
    // The language points back at the very file type the IDE registered for bp.
    assertSame(type, language.associatedFileType)
    val file = files.parse("m {}\n")
    assertSame(language, file.language)
    // The file type is named Soong, after the language.
    assertEquals("Soong", file.virtualFile.fileType.name)
  }

  @Test
  fun `every token gets one highlight key`() {
    // Holds one sample of each token kind. keys is indexed by token text, so a text seen twice
    // keeps its last key.
    val text = "// c\n/* b */ package license x = [\"s\", 1, true, false] + y\nz += (a @ b: c)\n{}"
    val highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(language, files.project, null)!!
    val lexer = highlighter.highlightingLexer
    lexer.start(text)
    val keys = mutableMapOf<String, String>()
    while (lexer.tokenType != null) {
      if (lexer.tokenType != TokenType.WHITE_SPACE) {
        // single() fails if a token type has no highlight key or more than one.
        keys[text.substring(lexer.tokenStart, lexer.tokenEnd)] = highlighter.getTokenHighlights(lexer.tokenType!!).single().externalName
      }
      lexer.advance()
    }
    assertEquals("BLUEPRINT_LINE_COMMENT", keys["// c"])
    assertEquals("BLUEPRINT_BLOCK_COMMENT", keys["/* b */"])
    // The highlighter keys package as an identifier. BlueprintAnnotatorTest shows the annotator
    // then marks it as a keyword.
    assertEquals("BLUEPRINT_IDENTIFIER", keys["package"])
    assertEquals("BLUEPRINT_STRING_LITERAL", keys["\"s\""])
    assertEquals("BLUEPRINT_NUMBER", keys["1"])
    assertEquals("BLUEPRINT_BOOLEAN", keys["false"])
    assertEquals("BLUEPRINT_PLUS_EQUALS", keys["+="])
    assertEquals("BLUEPRINT_AT", keys["@"])
    assertEquals("BLUEPRINT_BRACKET", keys["]"])
    assertEquals("BLUEPRINT_PAREN", keys["("])
    assertEquals("BLUEPRINT_BRACE", keys["{"])
    // Bad characters get no highlight key, so they stay uncoloured.
    assertEquals(0, highlighter.getTokenHighlights(TokenType.BAD_CHARACTER).size)
  }

  @Test
  fun `the brace matcher pairs the tokens the lexer gives for brackets`() {
    val pairs = extension<PairedBraceMatcher>("braceMatcher").pairs
    val lexer = SyntaxHighlighterFactory.getSyntaxHighlighter(language, files.project, null)!!.highlightingLexer
    lexer.start("(){}[]")
    // Each step reads the current token type, then advances. The sequence ends at null, so
    // "(){}[]" gives six types in order.
    val types = generateSequence { lexer.tokenType?.also { lexer.advance() } }.toList()
    // Consecutive token pairs must equal the matcher's pairs in the same order: parentheses,
    // braces, then brackets.
    assertEquals(types.chunked(2).map { it[0] to it[1] }, pairs.map { it.leftBraceType to it.rightBraceType })
    assertTrue(pairs.all { it.isStructural })
  }

  @Test
  fun `non-empty maps and lists fold with their placeholders, package and license maps collapsed`() {
    val text = "package { default_applicable_licenses: [\"l\"] }\n" +
      "cc_library { name: \"lib\", srcs: [\"a.c\", \"b.c\"], empty: [], more: {} }\n" +
      "cc_defaults { cflags: [\"-a\"], target: { android: {} }, version: 2 }\n" +
      "x = [\"" + "v".repeat(80) + "\"]\n"
    val file = files.parse(text)
    val folding = extension<CustomFoldingBuilder>("foldingBuilder")
    // The builder runs on a document over the same text, with quick set to false.
    val regions = folding.buildFoldRegions(file, DocumentImpl(text), false).map {
      // Each region is shown as the first nine characters of its folded text, its placeholder, and
      // whether it starts collapsed.
      Triple(it.range.substring(text).take(9), folding.getPlaceholderText(it.element, it.range), folding.isCollapsedByDefault(it))
    }
    // The empty [] and {} get no regions, and only the package map starts collapsed. A map with a
    // name shows just that name. Other maps list their keys, with [...] for lists, {...} for maps
    // and short values written out. The 80 v's are cut to 70 followed by "...".
    assertEquals(listOf(
      Triple("{ default", "{ l }", true),
      Triple("[\"l\"]", "[ l ]", false),
      Triple("{ name: \"", "{ lib }", false),
      Triple("[\"a.c\", \"", "[ a.c b.c ]", false),
      Triple("{ cflags:", "{ cflags:[...] target:{...} version:2 }", false),
      Triple("[\"-a\"]", "[ -a ]", false),
      Triple("{ android", "{ android:{...} }", false),
      Triple("[\"vvvvvvv", "[ " + "v".repeat(70) + "... ]", false),
    ), regions)
  }

  @Test
  fun `the commenter gives line and block comments`() {
    // The cast fails the test if the commenter does not also give comment token types.
    val commenter = LanguageCommenters.INSTANCE.forLanguage(language) as CodeDocumentationAwareCommenter
    assertEquals(listOf("//", "/*", "*/"), listOf(commenter.lineCommentPrefix, commenter.blockCommentPrefix, commenter.blockCommentSuffix))
    // The token types tie the commenter to the tokens the lexer produces for comments.
    assertSame(BlueprintTokenTypes.BP_LINE_COMMENT, commenter.lineCommentTokenType)
    assertSame(BlueprintTokenTypes.BP_BLOCK_COMMENT, commenter.blockCommentTokenType)
  }

  @Test
  fun `the structure view shows definitions, entries and nested maps`() {
    val file: BlueprintFile = files.parse(
      "package { visibility: [\"//x\"] }\nlicense { name: \"l\" }\nv = 1\n" +
        "cc_test { name: \"t\", enabled: true, n: 1, f: select(a, {}), target: { host: { srcs: \"a\" + b } } }\n")
    val builder = extension<PsiStructureViewFactory>("psiStructureViewFactory").getStructureViewBuilder(file)
    val root = (builder as TreeBasedStructureViewBuilder).createStructureViewModel(null).root
    // Renders each node as its presentation and its icon's name, indenting children one space per
    // level.
    fun render(element: TreeElement, indent: String): List<String> =
      listOf("$indent${element.presentation} ${(element.presentation.getIcon(false) as SoongIcon?)?.name}") +
        element.children.flatMap { render(it, "$indent ") }
    // The variable v = 1 is not listed. The module appears as its name with its type in
    // parentheses, a select appears as Function, and "a" + b appears as String.
    assertEquals(listOf(
      "Android.bp (${file.virtualFile.path}) Blueprint",
      " package Package", "  visibility List",
      " license License", "  name String",
      " t (cc_test) Module", "  name String", "  enabled Bool", "  n Integer", "  f Function",
      "  target Map", "   host Map", "    srcs String",
    ), render(root, ""))
  }
}
