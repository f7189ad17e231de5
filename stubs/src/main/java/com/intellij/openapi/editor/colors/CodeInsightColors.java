// Stand-in for the IDE's CodeInsightColors: keys of inspection highlights.
package com.intellij.openapi.editor.colors;

public interface CodeInsightColors {
  TextAttributesKey NOT_USED_ELEMENT_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("NOT_USED_ELEMENT_ATTRIBUTES");
}
