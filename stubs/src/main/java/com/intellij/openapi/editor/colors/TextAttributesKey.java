// Stand-in for the IDE's TextAttributesKey: a named highlighting key with an optional fallback key.
package com.intellij.openapi.editor.colors;

public final class TextAttributesKey {
  public static final TextAttributesKey[] EMPTY_ARRAY = new TextAttributesKey[0];

  private final String externalName;
  private final TextAttributesKey fallbackAttributeKey;

  private TextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
    this.externalName = externalName;
    this.fallbackAttributeKey = fallbackAttributeKey;
  }

  /**
   * Each call makes a new key here, unlike the IDE, which keeps one key per name.
   */
  public static TextAttributesKey createTextAttributesKey(String externalName) {
    return new TextAttributesKey(externalName, null);
  }

  public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
    return new TextAttributesKey(externalName, fallbackAttributeKey);
  }

  public String getExternalName() {
    return externalName;
  }

  public TextAttributesKey getFallbackAttributeKey() {
    return fallbackAttributeKey;
  }

  @Override
  public String toString() {
    return externalName;
  }
}
