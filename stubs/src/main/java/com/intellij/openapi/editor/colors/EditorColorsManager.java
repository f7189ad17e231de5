// Stand-in for the IDE's EditorColorsManager: the global colour scheme. The stand-in ships no
// scheme data, so the scheme holds only the attributes that are set on it.
package com.intellij.openapi.editor.colors;

public class EditorColorsManager {
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();

  private final EditorColorsScheme globalScheme = new EditorColorsScheme();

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
