// Stand-in for the IDE's StringUtil (the members used).
package com.intellij.openapi.util.text;

public final class StringUtil {
  private StringUtil() {}

  /** Whether the character at index is c; false out of range. */
  public static boolean isChar(CharSequence s, int index, char c) {
    return index >= 0 && index < s.length() && s.charAt(index) == c;
  }

  /** The text with &, <, >, " and ' written as XML entities. */
  public static String escapeXmlEntities(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
