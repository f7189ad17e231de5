// Stand-in for the IDE's CharArrayUtil (the members used): scans of a text for characters and
// regions.
package com.intellij.util.text;

public final class CharArrayUtil {
  private CharArrayUtil() {}

  /** The first index from offset on whose character is not in chars, or the text's length. */
  public static int shiftForward(CharSequence buffer, int offset, String chars) {
    int i = Math.max(offset, 0);
    while (i < buffer.length() && chars.indexOf(buffer.charAt(i)) >= 0) i++;
    return i;
  }

  /** Offset itself at or past the end; else the last index up to offset whose character is not in chars, or -1. */
  public static int shiftBackward(CharSequence buffer, int offset, String chars) {
    if (offset >= buffer.length()) return offset;
    int i = offset;
    while (i >= 0 && chars.indexOf(buffer.charAt(i)) >= 0) i--;
    return i;
  }

  /** Whether text stands at offset; false where it would not fit. */
  public static boolean regionMatches(CharSequence buffer, int offset, CharSequence text) {
    if (offset < 0 || offset + text.length() > buffer.length()) return false;
    for (int i = 0; i < text.length(); i++) {
      if (buffer.charAt(offset + i) != text.charAt(i)) return false;
    }
    return true;
  }

  /** The first index from fromIndex on where pattern stands and ends at or before toIndex, or -1. */
  public static int indexOf(CharSequence buffer, CharSequence pattern, int fromIndex, int toIndex) {
    int last = Math.min(toIndex, buffer.length()) - pattern.length();
    for (int i = Math.max(fromIndex, 0); i <= last; i++) {
      if (regionMatches(buffer, i, pattern)) return i;
    }
    return -1;
  }

  /** Whether [start, end) holds only spaces, tabs and line feeds. */
  public static boolean isEmptyOrSpaces(CharSequence buffer, int start, int end) {
    for (int i = start; i < end; i++) {
      char c = buffer.charAt(i);
      if (c != ' ' && c != '\t' && c != '\n') return false;
    }
    return true;
  }
}
