/*
 * Declares the shared text attribute keys that the Blueprint editor uses to color its tokens and
 * elements, such as comments, punctuation, keywords, numbers and strings, plus resolved,
 * unresolved, used and unused names. Each key is built once when the object is first loaded, and
 * callers only read these fields. Most keys name a platform default key as a fallback, so their
 * actual color comes from the active color scheme unless the user overrides them.
 */
package com.android.altlang.soong.editor.syntax

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.TextAttributesKey

object BlueprintSyntaxHighlightingColors {

    // Base colors that the keys below fall back to; not used directly.
    private val GREEN_BASE = DefaultLanguageHighlighterColors.STRING
    /**
     * The fallback keys are semantic platform keys rather than fixed colors, so the color they
     * give depends on the active scheme.
     */
    private val PURPLE_BASE = DefaultLanguageHighlighterColors.STATIC_FIELD
    private val ORANGE_BASE = DefaultLanguageHighlighterColors.KEYWORD
    private val BLUE_BASE = DefaultLanguageHighlighterColors.INSTANCE_METHOD
    private val WHITE_BASE = DefaultLanguageHighlighterColors.IDENTIFIER
    /**
     * This fallback is the platform's "unused element" style, so keys built on it look like
     * greyed-out unused code.
     */
    private val LIGHT_GRAY_BASE = CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES

    /**
     * The string is the key's external name, which color schemes and saved user settings use to
     * store overrides, so renaming it drops any existing customization and each name must be
     * distinct.
     */
    val LINE_COMMENT: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_LINE_COMMENT",
                    DefaultLanguageHighlighterColors.LINE_COMMENT
            )

    val BLOCK_COMMENT: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_BLOCK_COMMENT",
                    DefaultLanguageHighlighterColors.BLOCK_COMMENT
            )

    val BRACES: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_BRACE",
                    DefaultLanguageHighlighterColors.BRACES
            )

    val BRACKETS: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_BRACKET",
                    DefaultLanguageHighlighterColors.BRACKETS
            )

    val PARENS: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_PAREN",
                    DefaultLanguageHighlighterColors.PARENTHESES
            )

    val IDENTIFIER: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_IDENTIFIER",
                    DefaultLanguageHighlighterColors.IDENTIFIER
            )

    /**
     * Keywords and BOOLEAN share the keyword fallback, so by default true and false are colored
     * like keywords.
     */
    val KEYWORD: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_KEYWORD", ORANGE_BASE)

    val TYPE: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_TYPE", WHITE_BASE)

    /**
     * This key and RESOLVED_PROPERTY share the method fallback, so they look the same unless a
     * scheme sets one of them separately.
     */
    val RESOLVED_SOONG_PACKAGE: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_RESOLVED_SOONG_PACKAGE",
                    BLUE_BASE
            )

    val RESOLVED_PROPERTY: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_RESOLVED_PROPERTY", BLUE_BASE)

    /**
     * Unresolved properties and modules, and unused module names, all fall back to the same greyed
     * style, so only a scheme override can tell them apart.
     */
    val UNRESOLVED_PROPERTY: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_UNRESOLVED_PROPERTY",
                    LIGHT_GRAY_BASE
            )

    val RESOLVED_MODULE: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_RESOLVED_MODULE", PURPLE_BASE)

    val UNRESOLVED_MODULE: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_UNRESOLVED_MODULE",
                    LIGHT_GRAY_BASE
            )

    /**
     * This key has no fallback, so its look comes only from a scheme entry under this name;
     * otherwise the default text style applies.
     */
    val STRING_LITERAL: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_STRING_LITERAL")

    val RESOLVED_STRING_REFERENCE: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_RESOLVED_STRING_REFERENCE",
                    GREEN_BASE
            )

    val USED_MODULE_NAME: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_USED_MODULE_NAME", WHITE_BASE)

    val UNUSED_MODULE_NAME: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_UNUSED_MODULE_NAME",
                    LIGHT_GRAY_BASE
            )

    /**
     * AT, COLON, PLUS, EQUALS and PLUS_EQUALS also have no fallback and look like plain text
     * unless a scheme defines them.
     */
    val AT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_AT")

    val NUMBER: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_NUMBER",
                    DefaultLanguageHighlighterColors.NUMBER
            )

    val COLON: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_COLON")

    val COMMA: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey(
                    "BLUEPRINT_COMMA",
                    DefaultLanguageHighlighterColors.COMMA
            )

    val PLUS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_PLUS")

    val EQUALS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("BLUEPRINT_EQUALS")

    val PLUS_EQUALS: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_PLUS_EQUALS")

    val BOOLEAN: TextAttributesKey =
            TextAttributesKey.createTextAttributesKey("BLUEPRINT_BOOLEAN", ORANGE_BASE)
}
