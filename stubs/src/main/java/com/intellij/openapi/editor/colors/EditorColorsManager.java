// Stand-in for the IDE's EditorColorsManager: the global colour scheme. Like an IDE's default
// scheme, it holds a foreground colour (plain font) for each of the platform's default keys, so
// that a language's keys that fall back to them have attributes.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;
import java.awt.Font;

public class EditorColorsManager {
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();

  private final EditorColorsScheme globalScheme = new EditorColorsScheme();

  private EditorColorsManager() {
    plain(DefaultLanguageHighlighterColors.IDENTIFIER, 0x000000);
    plain(DefaultLanguageHighlighterColors.NUMBER, 0x1750EB);
    plain(DefaultLanguageHighlighterColors.KEYWORD, 0x0033B3);
    plain(DefaultLanguageHighlighterColors.STRING, 0x067D17);
    plain(DefaultLanguageHighlighterColors.BLOCK_COMMENT, 0x8C8C8C);
    plain(DefaultLanguageHighlighterColors.DOC_COMMENT, 0x8C8C8C);
    plain(DefaultLanguageHighlighterColors.LINE_COMMENT, 0x8C8C8C);
    plain(DefaultLanguageHighlighterColors.PARENTHESES, 0x000000);
    plain(DefaultLanguageHighlighterColors.BRACES, 0x000000);
    plain(DefaultLanguageHighlighterColors.BRACKETS, 0x000000);
    plain(DefaultLanguageHighlighterColors.COMMA, 0x000000);
    plain(DefaultLanguageHighlighterColors.INSTANCE_METHOD, 0x00627A);
    plain(DefaultLanguageHighlighterColors.STATIC_FIELD, 0x871094);
    plain(DefaultLanguageHighlighterColors.METADATA, 0x9E880D);
    plain(DefaultLanguageHighlighterColors.HIGHLIGHTED_REFERENCE, 0x000000);
  }

  private void plain(TextAttributesKey key, int rgb) {
    globalScheme.setAttributes(key, new TextAttributes(new Color(rgb), Font.PLAIN));
  }

  public static EditorColorsManager getInstance() {
    return INSTANCE;
  }

  public EditorColorsScheme getGlobalScheme() {
    return globalScheme;
  }

  /** The stand-in has one UI theme, whose scheme is the global one. */
  public EditorColorsScheme getSchemeForCurrentUITheme() {
    return globalScheme;
  }
}
