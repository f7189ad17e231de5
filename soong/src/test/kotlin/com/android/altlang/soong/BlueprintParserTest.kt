/*
 * Checks the Blueprint lexer and parser on small inputs. tokens runs BlueprintLexer over a string
 * and lists each token's type name with its text, leaving out whitespace. The other tests parse
 * whole files through BlueprintTestFiles, which is recreated before each test, and inspect the
 * PSI. errors gives the parser's error messages in order, and topLevels gives the nodes one per
 * statement, stray input included.
 */
package com.android.altlang.soong

import com.android.altlang.soong.BlueprintTestFiles.Companion.errors
import com.android.altlang.soong.lexer.BlueprintLexer
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintMap
import com.android.altlang.soong.psi.BlueprintTokenTypes.*
import com.android.altlang.soong.psi.BlueprintTopLevel
import com.android.altlang.soong.psi.ext.keyName
import com.android.altlang.soong.psi.ext.nameValue
import com.intellij.psi.TokenType
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The lexer's and the parser's rules and error recovery. */
class BlueprintParserTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var files: BlueprintTestFiles

  @BeforeEach
  fun load() {
    files = BlueprintTestFiles(temp)
  }

  private fun tokens(text: String): List<Pair<String, String>> {
    val lexer = BlueprintLexer()
    lexer.start(text)
    return buildList {
      // tokenType becomes null once the lexer has passed the end of the text.
      while (lexer.tokenType != null) {
        if (lexer.tokenType != TokenType.WHITE_SPACE) add(lexer.tokenType.toString() to text.substring(lexer.tokenStart, lexer.tokenEnd))
        lexer.advance()
      }
    }
  }

  /**
   * filterIsInstance drops whitespace, comments and any other child that is not a top-level node.
   */
  private fun topLevels(file: BlueprintFile) = file.children.filterIsInstance<BlueprintTopLevel>()

  @Test
  fun `the lexer takes the longest match and keeps unterminated strings to the line end`() {
    // The lexer takes the longest match. "+=" is one token, -12 is one integer with its sign, and
    // packages is an identifier rather than the keyword package. "$" becomes a bad character. The
    // unterminated "open string stops at the newline, before the line comment.
    assertEquals(
      listOf("identifier" to "x", "BP_PLUS_EQUALS" to "+=", "integer" to "-12", "BP_PLUS" to "+", "string" to "\"a\\\"b\"",
        "BP_PACKAGE" to "package", "identifier" to "packages", "false" to "false", "@" to "@", "BAD_CHARACTER" to "$",
        "string" to "\"open", "line_comment" to "// c", "block_comment" to "/* a\n b */", "string" to "`raw`"),
      tokens("x += -12 + \"a\\\"b\" package packages false @ $ \"open\n// c\n/* a\n b */ `raw`"))
    // An unterminated block comment runs to the end of the text, newline included.
    assertEquals(listOf("identifier" to "a", "block_comment" to "/* open\n"), tokens("a /* open\n"))
  }

  @Test
  fun `each statement kind gets its node under a top-level node`() {
    val file = files.parse(
      "package { default_visibility: [\"//visibility:public\"] }\n" +
        "license { name: \"lic\" }\n" +
        "flags = [\"-a\"]\n" +
        "flags += [\"-b\"] + other\n" +
        "soong_namespace(imports = [\"x\"], \"y\")\n" +
        "cc_library { name: \"lib\" }\n")
    assertEquals(emptyList<String>(), errors(file))
    // Destructuring reaches only the first five top-level nodes, so the module, the sixth, is read
    // by index.
    val (pkg, license, assignment, append, call) = topLevels(file)
    val module = topLevels(file)[5]
    assertEquals("default_visibility", pkg.packageDef!!.map.entryList.single().keyName)
    assertEquals("license", license.licenseDef!!.license.text)
    assertEquals("flags", assignment.assignment!!.identifierExpr.text)
    // In flags += ["-b"] + other, the expression's only tail holds the "+ other" part.
    val tail = append.assignmentPlus!!.expr.exprTailList.single().plusExprTail
    assertEquals("other", tail.primary.identifierExpr!!.text)
    val args = call.functionCallExpr!!.functionArgs.functionArgList
    assertEquals("imports", args[0].namedArgument!!.identifierExpr.text)
    // A positional argument after a named one is accepted without error.
    assertEquals("\"y\"", args[1].expr!!.primary.stringExpr!!.text)
    assertEquals("cc_library", module.moduleDef!!.moduleType.identifierExpr.text)
    assertEquals("lib", module.moduleDef!!.map.nameValue)
  }

  @Test
  fun `trailing commas, at-keys and tuples in select parse without errors`() {
    val file = files.parse(
      "m {\n  a: [1, 2,],\n  b: f(x, y,),\n  c: select((arch(), os(),), {\n" +
        "    (\"arm\", default): true,\n    any @ v: [v],\n    \"s\": 1,\n    true: {},\n    (default, any @ board): [board],\n  }),\n}\n")
    assertEquals(emptyList<String>(), errors(file))
    // The select's map is the only map here with five entries, so it is picked by size.
    val map = PsiTreeUtil.findChildrenOfType(file, BlueprintMap::class.java).first { it.entryList.size == 5 }
    val keys = map.entryList.map { it.key }
    assertEquals("(\"arm\", default)", keys[0].tupleExpr!!.text)
    // The any @ v key has the word any and the bound name as its two children.
    assertEquals(listOf("any", "v"), keys[1].children.map { it.text })
    assertEquals("\"s\"", keys[2].stringExpr!!.text)
    assertEquals("true", keys[3].booleanExpr!!.boolean.text)
    val tuple = keys[0].tupleExpr!!
    assertEquals(2, tuple.exprList.size)
    // The second element of the tuple key is itself an any @ board binding.
    val bound = keys[4].tupleExpr!!.exprList[1]
    assertEquals(listOf("any", "board"), bound.children.map { it.text })
  }

  @Test
  fun `broken input gets errors while required nodes stay present`() {
    val file = files.parse("a {\n  srcs: [\"x\" \"y\"],\n  c: [\"z\",\n}\nb {\n  name: \"n\" /* open\n")
    // The missing comma between "x" and "y" gives ',' expected, and the list left open before }
    // gives ']' expected. Module b's map has no closing brace, and its comment is never closed.
    assertEquals(listOf("',' expected", "']' expected", "'}' expected", "Unterminated comment"), errors(file))
    val (a, b) = topLevels(file).map { it.moduleDef!! }
    // Both strings still go into the list even though the comma between them is missing.
    assertEquals(2, a.map.entryList[0].expr.primary.list!!.exprList.size)
    // The missing ] is a zero-length node, so rightBracket can be read without a null check.
    assertEquals(0, a.map.entryList[1].expr.primary.list!!.rightBracket.textLength)
    assertEquals("}", a.map.rightBrace.text)
    assertEquals("n", b.map.nameValue)
    // Module b's missing } is likewise present with zero length.
    assertEquals(0, b.map.rightBrace.textLength)
  }

  @Test
  fun `an unterminated string is an error, closed strings and comments are not`() {
    val file = files.parse("a {\n  b: \"esc\\\"\",\n  c: `raw`,\n  stem: \"open,\n  d: \"x\\\"\n}\n/**/")
    assertEquals(listOf("Unterminated string", "',' expected", "Unterminated string"), errors(file))
    // The unterminated string's text includes the comma it swallowed.
    assertEquals("\"open,", topLevels(file)[0].moduleDef!!.map.entryList[2].expr.text)
  }

  @Test
  fun `stray tokens and a missing map each sit under a top-level node`() {
    val file = files.parse("} x\nfoo = \nbar {}\n")
    // Lists the element type of each top-level node's first child.
    val kinds = topLevels(file).map { top -> top.node.firstChildNode.elementType.toString() }
    // The stray } becomes an error element, and x after it becomes an identifier expression of its
    // own. foo = with no value still gets an assignment node. bar {} stays a separate module.
    assertEquals(listOf("ERROR_ELEMENT", "BP_IDENTIFIER_EXPR", "BP_ASSIGNMENT", "BP_MODULE_DEF"), kinds)
    assertTrue(errors(file).contains("Expression expected"))
  }
}
