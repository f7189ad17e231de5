// Stand-in for the host IDE's EditorUtil: the editor's (monospaced) font.
package com.intellij.openapi.editor.ex.util;

import java.awt.Font;

public final class EditorUtil {
  private EditorUtil() {}

  public static Font getEditorFont(int size) {
    return new Font(Font.MONOSPACED, Font.PLAIN, size);
  }
}
