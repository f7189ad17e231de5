// Stand-in for the IDE's SyntaxHighlighterBase: helpers for token-to-key maps.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.Map;

public abstract class SyntaxHighlighterBase implements SyntaxHighlighter {
  public static TextAttributesKey[] pack(TextAttributesKey key) {
    return key == null ? TextAttributesKey.EMPTY_ARRAY : new TextAttributesKey[]{key};
  }

  public static void fillMap(Map<IElementType, TextAttributesKey> map, TokenSet keys, TextAttributesKey value) {
    for (IElementType type : keys.getTypes()) {
      map.put(type, value);
    }
  }
}
