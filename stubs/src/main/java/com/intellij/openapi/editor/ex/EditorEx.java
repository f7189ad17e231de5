// Stand-in for the host IDE's EditorEx: an editor whose colours, scroll bars and settings can be set.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColorsScheme;

public interface EditorEx extends Editor {
  void setColorsScheme(EditorColorsScheme scheme);

  EditorColorsScheme createBoundColorSchemeDelegate(EditorColorsScheme scheme);

  void setVerticalScrollbarVisible(boolean visible);

  void setHorizontalScrollbarVisible(boolean visible);

  EditorSettings getSettings();

  int getLineHeight();
}
