// Stand-in for the IDE's EditorColorsScheme: the attributes of highlighting keys. A key without
// attributes of its own takes those of its fallback key.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EditorColorsScheme {
  private final Map<String, TextAttributes> attributes = new ConcurrentHashMap<>();

  public void setAttributes(TextAttributesKey key, TextAttributes value) {
    attributes.put(key.getExternalName(), value);
  }

  /** The key's attributes, through its fallback keys; null when none of them has any. */
  public TextAttributes getAttributes(TextAttributesKey key) {
    for (TextAttributesKey k = key; k != null; k = k.getFallbackAttributeKey()) {
      TextAttributes value = attributes.get(k.getExternalName());
      if (value != null) return value;
    }
    return null;
  }
}
