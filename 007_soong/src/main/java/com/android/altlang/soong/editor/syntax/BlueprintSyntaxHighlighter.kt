/*
 * Maps each token type that BlueprintLexer produces to one editor text attribute key, so the
 * platform can color Blueprint source from tokens alone. The platform lexes text with the lexer
 * from getHighlightingLexer and asks getTokenHighlights about each token's type. That lookup reads
 * the ATTRIBUTES table, which the companion object builds once from the BlueprintTokenTypeSets
 * groups and the keys in BlueprintSyntaxHighlightingColors. Whitespace, plain text and bad
 * characters get no attributes, and any other type missing from the table fails the lookup.
 */
package com.android.altlang.soong.editor.syntax

import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.AT
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.BLOCK_COMMENT
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.BOOLEAN
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.BRACES
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.BRACKETS
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.COLON
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.COMMA
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.EQUALS
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.IDENTIFIER
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.LINE_COMMENT
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.NUMBER
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.PARENS
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.PLUS
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.PLUS_EQUALS
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.STRING_LITERAL
import com.android.altlang.soong.lexer.BlueprintLexer
import com.android.altlang.soong.lexer.BlueprintTokenTypeSets
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.PlainTextTokenTypes
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

class BlueprintSyntaxHighlighter : SyntaxHighlighterBase() {
    /**
     * Each call builds a new lexer instance, so no lexer state carries over from one call to the
     * next.
     */
    override fun getHighlightingLexer(): BlueprintLexer = BlueprintLexer()

    override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> {
        // None of these three platform types is put into ATTRIBUTES, so they are answered here
        // before the check below; an empty array leaves their text unstyled.
        if (tokenType == TokenType.WHITE_SPACE) return TextAttributesKey.EMPTY_ARRAY
        if (tokenType == PlainTextTokenTypes.PLAIN_TEXT) return TextAttributesKey.EMPTY_ARRAY
        if (tokenType == TokenType.BAD_CHARACTER) return TextAttributesKey.EMPTY_ARRAY

        // Any other token type absent from the table throws IllegalStateException, so a token type
        // added to the lexer must also join one of the sets filled below.
        check(ATTRIBUTES.containsKey(tokenType)) { "Did not find $tokenType in ATTRIBUTES" }
        // pack wraps the single key in a one-element array.
        return pack(ATTRIBUTES.getValue(tokenType))
    }

    companion object {
        /**
         * The table is built once when the companion is initialized and is only read afterwards.
         * fillMap puts every type of a set into the map, so a type listed in two sets keeps the
         * key of the later call. IDENTIFIER_LIKE and IDENTIFIER both map to IDENTIFIER, so the
         * order of those two calls does not change the result.
         */
        private val ATTRIBUTES: Map<IElementType, TextAttributesKey> =
            mutableMapOf<IElementType, TextAttributesKey>().also { attributes ->
                fillMap(attributes, BlueprintTokenTypeSets.IDENTIFIER_LIKE, IDENTIFIER)
                fillMap(attributes, BlueprintTokenTypeSets.LINE_COMMENT, LINE_COMMENT)
                fillMap(attributes, BlueprintTokenTypeSets.BLOCK_COMMENT, BLOCK_COMMENT)
                fillMap(attributes, BlueprintTokenTypeSets.BRACES, BRACES)
                fillMap(attributes, BlueprintTokenTypeSets.BRACKETS, BRACKETS)
                fillMap(attributes, BlueprintTokenTypeSets.PARENS, PARENS)
                fillMap(attributes, BlueprintTokenTypeSets.IDENTIFIER, IDENTIFIER)
                fillMap(attributes, BlueprintTokenTypeSets.STRINGS, STRING_LITERAL)
                fillMap(attributes, BlueprintTokenTypeSets.NUMBERS, NUMBER)
                fillMap(attributes, BlueprintTokenTypeSets.AT, AT)
                fillMap(attributes, BlueprintTokenTypeSets.COLON, COLON)
                fillMap(attributes, BlueprintTokenTypeSets.COMMA, COMMA)
                fillMap(attributes, BlueprintTokenTypeSets.PLUS, PLUS)
                fillMap(attributes, BlueprintTokenTypeSets.EQUALS, EQUALS)
                fillMap(attributes, BlueprintTokenTypeSets.PLUS_EQUALS, PLUS_EQUALS)
                fillMap(attributes, BlueprintTokenTypeSets.BOOLEANS, BOOLEAN)
            }
    }
}
