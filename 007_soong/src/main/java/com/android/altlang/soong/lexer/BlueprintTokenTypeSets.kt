/*
 * Groups Blueprint token types into shared TokenSet constants, so other code can test a token's
 * category with one membership check. Several sets pair a raw token with its expression form, such
 * as string and string expression, so either form matches.
 */
package com.android.altlang.soong.lexer

import com.android.altlang.soong.psi.BlueprintTokenTypes
import com.intellij.psi.TokenType
import com.intellij.psi.tree.TokenSet

object BlueprintTokenTypeSets {
  /**
   * Holds the package and license tokens, which IDENTIFIER below leaves out.
   */
  val IDENTIFIER_LIKE = TokenSet.create(
    BlueprintTokenTypes.BP_PACKAGE,
    BlueprintTokenTypes.BP_LICENSE
  )

  val LINE_COMMENT = TokenSet.create(
    BlueprintTokenTypes.BP_LINE_COMMENT
  )

  val BLOCK_COMMENT = TokenSet.create(
    BlueprintTokenTypes.BP_BLOCK_COMMENT
  )

  /**
   * Combines the line and block comment tokens for callers that treat both kinds alike.
   */
  val COMMENTS = TokenSet.create(
    BlueprintTokenTypes.BP_LINE_COMMENT,
    BlueprintTokenTypes.BP_BLOCK_COMMENT
  )

  val STRINGS = TokenSet.create(BlueprintTokenTypes.BP_STRING, BlueprintTokenTypes.BP_STRING_EXPR)
  val NUMBERS = TokenSet.create(BlueprintTokenTypes.BP_INTEGER_EXPR, BlueprintTokenTypes.BP_INTEGER)
  val AT = TokenSet.create(BlueprintTokenTypes.BP_AT)
  val COLON = TokenSet.create(BlueprintTokenTypes.BP_COLON)
  val COMMA = TokenSet.create(BlueprintTokenTypes.BP_COMMA)
  val PLUS = TokenSet.create(BlueprintTokenTypes.BP_PLUS)
  val EQUALS = TokenSet.create(BlueprintTokenTypes.BP_EQUALS)
  val PLUS_EQUALS = TokenSet.create(BlueprintTokenTypes.BP_PLUS_EQUALS)
  /**
   * Uses the platform's generic whitespace token rather than a Blueprint token.
   */
  val WHITESPACE = TokenSet.create(TokenType.WHITE_SPACE)

  val BRACES = TokenSet.create(BlueprintTokenTypes.BP_LEFT_BRACE, BlueprintTokenTypes.BP_RIGHT_BRACE)
  val BRACKETS = TokenSet.create(BlueprintTokenTypes.BP_LEFT_BRACKET, BlueprintTokenTypes.BP_RIGHT_BRACKET)
  val PARENS = TokenSet.create(BlueprintTokenTypes.BP_LEFT_PAREN, BlueprintTokenTypes.BP_RIGHT_PAREN)

  val IDENTIFIER = TokenSet.create(BlueprintTokenTypes.BP_IDENTIFIER, BlueprintTokenTypes.BP_IDENTIFIER_EXPR)
  /**
   * Includes the general boolean token together with the separate true and false tokens.
   */
  val BOOLEANS = TokenSet.create(BlueprintTokenTypes.BP_BOOLEAN, BlueprintTokenTypes.BP_TRUE, BlueprintTokenTypes.BP_FALSE)

}
