// Stand-in for the IDE's TextRange: a half-open [start, end) range of offsets in a text.
package com.intellij.openapi.util;

/**
 * Holds part of the IDE's TextRange only: getLength, shiftRight and intersection, which the real
 * class has, are not here.
 */
public class TextRange {
  private final int startOffset;
  private final int endOffset;

  public TextRange(int startOffset, int endOffset) {
    if (startOffset > endOffset || startOffset < 0) {
      throw new IllegalArgumentException("Invalid range (" + startOffset + "," + endOffset + ")");
    }
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) {
    return new TextRange(startOffset, endOffset);
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  public boolean contains(int offset) {
    return startOffset <= offset && offset < endOffset;
  }

  public String substring(String text) {
    return text.substring(startOffset, endOffset);
  }

  /** The range with its end moved by delta. */
  public TextRange grown(int delta) {
    return new TextRange(startOffset, endOffset + delta);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange && ((TextRange)o).startOffset == startOffset && ((TextRange)o).endOffset == endOffset;
  }

  @Override
  public int hashCode() {
    return startOffset * 31 + endOffset;
  }

  @Override
  public String toString() {
    return "(" + startOffset + "," + endOffset + ")";
  }
}
