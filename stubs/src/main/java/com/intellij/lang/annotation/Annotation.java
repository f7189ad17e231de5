// Stand-in for the IDE's Annotation: a range of a file with a severity, highlighting key, message
// and tooltip.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;

public final class Annotation {
  private final TextRange range;
  private final HighlightSeverity severity;
  private final TextAttributesKey textAttributes;
  private final String tooltip;

  /**
   * The message is dropped and not kept, unlike the IDE's Annotation, which keeps it for
   * getMessage.
   */
  public Annotation(TextRange range, HighlightSeverity severity, String message, TextAttributesKey textAttributes, String tooltip) {
    this.range = range;
    this.severity = severity;
    this.textAttributes = textAttributes;
    this.tooltip = tooltip;
  }

  public TextRange getRange() {
    return range;
  }

  public HighlightSeverity getSeverity() {
    return severity;
  }

  public TextAttributesKey getTextAttributes() {
    return textAttributes;
  }

  public String getTooltip() {
    return tooltip;
  }

  @Override
  public String toString() {
    return severity + " " + range + " " + textAttributes + (tooltip == null ? "" : " " + tooltip);
  }
}
