package com.android.altlang.soong.parser

import com.android.altlang.soong.psi.BlueprintTokenTypes.*
import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType

/**
 * Recursive-descent parser for Blueprint files, one marker per grammar rule.
 *
 * Brackets, operators and keywords become composite nodes wrapping the one token of the same
 * type. Where a required part is missing, an error is reported and an empty node of the required
 * type is left in its place, so the non-null PSI getters keep working on broken input. Every
 * statement, garbage included, sits under a BP_TOP_LEVEL node.
 */
class BlueprintParser : PsiParser {
  override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
    val file = builder.mark()
    while (!builder.eof()) {
      topLevel(builder)
    }
    // An unterminated block comment runs to the end of the file, so it can only be the last token.
    if (builder.rawLookup(-1) == BP_BLOCK_COMMENT) {
      val comment = builder.originalText.substring(builder.rawTokenTypeStart(-1))
      if (comment.length < 4 || !comment.endsWith("*/")) builder.error("Unterminated comment")
    }
    file.done(root)
    return builder.treeBuilt
  }

  private fun topLevel(b: PsiBuilder) {
    val m = b.mark()
    val next = b.lookAhead(1)
    when {
      b.tokenType == BP_PACKAGE && next == BP_LEFT_BRACE -> definition(b, BP_PACKAGE, BP_PACKAGE_DEF)
      b.tokenType == BP_LICENSE && next == BP_LEFT_BRACE -> definition(b, BP_LICENSE, BP_LICENSE_DEF)
      b.tokenType in IDENTIFIERS && next == BP_EQUALS -> assignment(b, BP_EQUALS, BP_ASSIGNMENT)
      b.tokenType in IDENTIFIERS && next == BP_PLUS_EQUALS -> assignment(b, BP_PLUS_EQUALS, BP_ASSIGNMENT_PLUS)
      b.tokenType in IDENTIFIERS && next == BP_LEFT_PAREN -> functionCall(b)
      b.tokenType in IDENTIFIERS && next == BP_LEFT_BRACE -> moduleDef(b)
      b.tokenType in IDENTIFIERS -> {
        identifierExpr(b)
        b.error("'{', '=', '+=' or '(' expected")
      }
      else -> errorToken(b, "Module, variable, package or license expected")
    }
    m.done(BP_TOP_LEVEL)
  }

  /** `package map` / `license map`. */
  private fun definition(b: PsiBuilder, keyword: IElementType, type: IElementType) {
    val m = b.mark()
    token(b, keyword)
    map(b)
    m.done(type)
  }

  /** `identifier = expr` / `identifier += expr`. */
  private fun assignment(b: PsiBuilder, operator: IElementType, type: IElementType) {
    val m = b.mark()
    identifierExpr(b)
    token(b, operator)
    expr(b)
    m.done(type)
  }

  private fun moduleDef(b: PsiBuilder) {
    val m = b.mark()
    val moduleType = b.mark()
    identifierExpr(b)
    moduleType.done(BP_MODULE_TYPE)
    map(b)
    m.done(BP_MODULE_DEF)
  }

  /** `identifier (args)`; the caller has seen the identifier and the '('. */
  private fun functionCall(b: PsiBuilder) {
    val m = b.mark()
    identifierExpr(b)
    val args = b.mark()
    token(b, BP_LEFT_PAREN)
    sequence(b, BP_RIGHT_PAREN, "argument") {
      val arg = b.mark()
      if (b.tokenType in IDENTIFIERS && b.lookAhead(1) == BP_EQUALS) {
        assignment(b, BP_EQUALS, BP_NAMED_ARGUMENT)
      } else {
        expr(b)
      }
      arg.done(BP_FUNCTION_ARG)
    }
    args.done(BP_FUNCTION_ARGS)
    m.done(BP_FUNCTION_CALL_EXPR)
  }

  /**
   * `primary ('+' primary)*`; without a primary an empty one is left. When [bindable] (an item of
   * a select case's tuple key) the primary may be bound to a name: `any @ name`.
   */
  private fun expr(b: PsiBuilder, bindable: Boolean = false) {
    val m = b.mark()
    primary(b)
    if (bindable) binding(b)
    while (b.tokenType == BP_PLUS) {
      val tail = b.mark()
      val plusTail = b.mark()
      token(b, BP_PLUS)
      primary(b)
      plusTail.done(BP_PLUS_EXPR_TAIL)
      tail.done(BP_EXPR_TAIL)
    }
    m.done(BP_EXPR)
  }

  private fun primary(b: PsiBuilder) {
    val m = b.mark()
    if (!startsPrimary(b)) {
      b.error("Expression expected")
    } else when (b.tokenType) {
      BP_TRUE, BP_FALSE -> booleanExpr(b)
      BP_INTEGER -> wrap(b, BP_INTEGER_EXPR)
      BP_STRING -> string(b)
      BP_LEFT_BRACKET -> list(b)
      BP_LEFT_BRACE -> map(b)
      BP_LEFT_PAREN -> tuple(b)
      else -> if (b.lookAhead(1) == BP_LEFT_PAREN) functionCall(b) else identifierExpr(b)
    }
    m.done(BP_PRIMARY)
  }

  private fun startsPrimary(b: PsiBuilder) = b.tokenType in PRIMARY_START && !atStatementStart(b)

  private fun booleanExpr(b: PsiBuilder) {
    val m = b.mark()
    token(b, b.tokenType!!, BP_BOOLEAN)
    m.done(BP_BOOLEAN_EXPR)
  }

  private fun list(b: PsiBuilder) {
    val m = b.mark()
    token(b, BP_LEFT_BRACKET)
    sequence(b, BP_RIGHT_BRACKET, "expression") { expr(b) }
    m.done(BP_LIST)
  }

  private fun tuple(b: PsiBuilder, bindable: Boolean = false) {
    val m = b.mark()
    token(b, BP_LEFT_PAREN)
    sequence(b, BP_RIGHT_PAREN, "expression") { expr(b, bindable) }
    m.done(BP_TUPLE_EXPR)
  }

  private fun map(b: PsiBuilder) {
    val m = b.mark()
    token(b, BP_LEFT_BRACE)
    sequence(b, BP_RIGHT_BRACE, "key") { entry(b) }
    m.done(BP_MAP)
  }

  /** `key ':' expr`, where key is `identifier ['@' identifier] | string | boolean | tuple`. */
  private fun entry(b: PsiBuilder) {
    val m = b.mark()
    val key = b.mark()
    when (b.tokenType) {
      BP_STRING -> string(b)
      BP_TRUE, BP_FALSE -> booleanExpr(b)
      BP_LEFT_PAREN -> tuple(b, bindable = true)
      else -> {
        identifierExpr(b)
        binding(b)
      }
    }
    key.done(BP_KEY)
    if (b.tokenType == BP_COLON) b.advanceLexer() else b.error("':' expected")
    expr(b)
    m.done(BP_ENTRY)
  }

  /**
   * Comma-separated items up to [close], a trailing comma allowed. Tokens that start no item are
   * skipped as errors; a missing [close] (at the end of the file, before another closing bracket
   * or before the next statement) is reported and left as an empty node.
   */
  private fun sequence(b: PsiBuilder, close: IElementType, what: String, item: () -> Unit) {
    while (!b.eof() && b.tokenType !in CLOSERS && !atStatementStart(b)) {
      if (!startsItem(b, close)) {
        errorToken(b, "Unexpected token, $what expected")
        continue
      }
      item()
      when {
        b.tokenType == BP_COMMA -> b.advanceLexer()
        b.tokenType != close && !b.eof() -> b.error("',' expected")
      }
    }
    token(b, close)
  }

  private fun startsItem(b: PsiBuilder, close: IElementType): Boolean =
    if (close == BP_RIGHT_BRACE) b.tokenType in KEY_START else startsPrimary(b)

  /** An identifier followed by '{' or '+=' (or a keyword before '{') can only begin a statement. */
  private fun atStatementStart(b: PsiBuilder): Boolean {
    val next = b.lookAhead(1)
    return b.tokenType in IDENTIFIERS && (next == BP_LEFT_BRACE || next == BP_PLUS_EQUALS)
  }

  /** `'@' identifier` after a select case's pattern, if there. */
  private fun binding(b: PsiBuilder) {
    if (b.tokenType == BP_AT) {
      b.advanceLexer()
      if (b.tokenType in IDENTIFIERS) identifierExpr(b) else b.error("Identifier expected")
    }
  }

  /** A string, with an error after it when it runs to the end of its line unclosed. */
  private fun string(b: PsiBuilder) {
    val closed = CLOSED_STRING.matches(b.tokenText!!)
    wrap(b, BP_STRING_EXPR)
    if (!closed) b.error("Unterminated string")
  }

  private fun identifierExpr(b: PsiBuilder) {
    if (b.tokenType in IDENTIFIERS) wrap(b, BP_IDENTIFIER_EXPR) else emptyNode(b, BP_IDENTIFIER_EXPR, "Identifier expected")
  }

  /** One token wrapped in a node of [type]. */
  private fun wrap(b: PsiBuilder, type: IElementType) {
    val m = b.mark()
    b.advanceLexer()
    m.done(type)
  }

  /** The token [expected] in a node of [type] (by default the same type), or an error and an empty node. */
  private fun token(b: PsiBuilder, expected: IElementType, type: IElementType = expected) {
    if (b.tokenType == expected) wrap(b, type) else emptyNode(b, type, "'${SYMBOLS[expected] ?: expected}' expected")
  }

  private fun emptyNode(b: PsiBuilder, type: IElementType, message: String) {
    b.error(message)
    b.mark().done(type)
  }

  private fun errorToken(b: PsiBuilder, message: String) {
    val m = b.mark()
    b.advanceLexer()
    m.error(message)
  }

  private companion object {
    val IDENTIFIERS = setOf(BP_IDENTIFIER, BP_PACKAGE, BP_LICENSE)
    val PRIMARY_START = IDENTIFIERS + setOf(BP_TRUE, BP_FALSE, BP_INTEGER, BP_STRING, BP_LEFT_BRACKET, BP_LEFT_BRACE, BP_LEFT_PAREN)
    val KEY_START = IDENTIFIERS + setOf(BP_STRING, BP_TRUE, BP_FALSE, BP_LEFT_PAREN)
    val CLOSERS = setOf(BP_RIGHT_BRACE, BP_RIGHT_BRACKET, BP_RIGHT_PAREN)
    val CLOSED_STRING = Regex("\"([^\"\\\\\n]|\\\\.)*\"|`[^`]*`")
    val SYMBOLS = mapOf(
      BP_LEFT_BRACE to "{", BP_RIGHT_BRACE to "}", BP_LEFT_BRACKET to "[", BP_RIGHT_BRACKET to "]",
      BP_LEFT_PAREN to "(", BP_RIGHT_PAREN to ")", BP_EQUALS to "=", BP_PLUS_EQUALS to "+=", BP_PLUS to "+",
    )
  }
}
