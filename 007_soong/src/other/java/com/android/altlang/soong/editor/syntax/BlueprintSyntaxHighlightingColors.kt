/*
 * Declares the text attribute keys that Blueprint highlighting uses, each with a unique external
 * name and, for most, a platform default key to fall back on. BlueprintSyntaxHighlighter maps
 * token sets to the comment, punctuation, literal, boolean and identifier keys. The keys for
 * keywords, types, packages, properties, modules and module names are not mapped there. Keys are
 * created once, on first access to the object, and a color scheme that sets no style for a key
 * shows its fallback's style instead.
 */
package com.android.altlang.soong.editor.syntax

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey

object BlueprintSyntaxHighlightingColors {
    /**
     * The private *_BASE values are aliases for platform default keys, shared as fallbacks by
     * several keys below so that related keys follow the same scheme entry.
     */
    private val GREEN_BASE = DefaultLanguageHighlighterColors.STRING
    private val PURPLE_BASE = DefaultLanguageHighlighterColors.STATIC_FIELD
    private val ORANGE_BASE = DefaultLanguageHighlighterColors.KEYWORD
    private val BLUE_BASE = DefaultLanguageHighlighterColors.INSTANCE_METHOD
    private val WHITE_BASE = DefaultLanguageHighlighterColors.IDENTIFIER
    private val WHITE_UNDERLINE_BASE = DefaultLanguageHighlighterColors.HIGHLIGHTED_REFERENCE
    private val YELLOW_BASE = DefaultLanguageHighlighterColors.METADATA

    /**
     * The string argument is the key's identity in color schemes and settings, so renaming one
     * detaches any style saved under the old name.
     */
    val LINE_COMMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_LINE_COMMENT",
                DefaultLanguageHighlighterColors.LINE_COMMENT)
    val BLOCK_COMMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_BLOCK_COMMENT",
                DefaultLanguageHighlighterColors.BLOCK_COMMENT)
    val BRACES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_BRACE",
                DefaultLanguageHighlighterColors.BRACES)
    val BRACKETS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_BRACKET",
                DefaultLanguageHighlighterColors.BRACKETS)
    val PARENS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_PAREN",
                DefaultLanguageHighlighterColors.PARENTHESES)
    val IDENTIFIER: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_IDENTIFIER",
                DefaultLanguageHighlighterColors.IDENTIFIER)


    val KEYWORD: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_KEYWORD", ORANGE_BASE)
    val TYPE: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_TYPE", WHITE_BASE)


    val RESOLVED_SOONG_PACKAGE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
                "BLUEPRINT_RESOLVED_SOONG_PACKAGE", BLUE_BASE)


    val RESOLVED_PROPERTY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_RESOLVED_PROPERTY", BLUE_BASE)
    val UNRESOLVED_PROPERTY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_UNRESOLVED_PROPERTY", BLUE_BASE)


    val RESOLVED_MODULE: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_RESOLVED_MODULE", PURPLE_BASE)
    val UNRESOLVED_MODULE: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_UNRESOLVED_MODULE", PURPLE_BASE)


    /**
     * Unlike RESOLVED_STRING_REFERENCE, this key has no fallback, so string tokens show only the
     * style a color scheme gives BLUEPRINT_STRING_LITERAL itself.
     */
    val STRING_LITERAL: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_STRING_LITERAL")
    val RESOLVED_STRING_REFERENCE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
                "BLUEPRINT_RESOLVED_STRING_REFERENCE", GREEN_BASE)
    val USED_MODULE_NAME: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_USED_MODULE_NAME", GREEN_BASE)
    val UNUSED_MODULE_NAME: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_UNUSED_MODULE_NAME", WHITE_UNDERLINE_BASE)


    /**
     * AT, COLON, PLUS, EQUALS and PLUS_EQUALS likewise have no fallback, while NUMBER and COMMA
     * reuse the matching platform defaults.
     */
    val AT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_AT")
    val NUMBER: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_NUMBER", DefaultLanguageHighlighterColors.NUMBER)
    val COLON: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_COLON")
    val COMMA: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_COMMA", DefaultLanguageHighlighterColors.COMMA)
    val PLUS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_PLUS")
    val EQUALS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_EQUALS")
    val PLUS_EQUALS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_PLUS_EQUALS")
    /**
     * BOOLEAN shares ORANGE_BASE with KEYWORD, so both follow the platform keyword style unless a
     * scheme sets them apart.
     */
    val BOOLEAN: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_BOOLEAN", ORANGE_BASE)
}
