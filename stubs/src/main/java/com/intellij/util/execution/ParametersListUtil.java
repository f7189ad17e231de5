// Stand-in for the host IDE's ParametersListUtil: splits a command line into parameters (spaces
// separate, double quotes group, a backslash escapes a quote) and joins them back.
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
  private ParametersListUtil() {}

  public static List<String> parse(String line) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
        current.append('"');
        i++;
        hasToken = true;
      }
      else if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasToken) result.add(current.toString());
        current.setLength(0);
        hasToken = false;
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken) result.add(current.toString());
    return result;
  }

  public static String join(List<String> parameters) {
    List<String> quoted = new ArrayList<>();
    for (String p : parameters) {
      String escaped = p.replace("\"", "\\\"");
      quoted.add(p.isEmpty() || p.chars().anyMatch(Character::isWhitespace) ? "\"" + escaped + "\"" : escaped);
    }
    return String.join(" ", quoted);
  }
}
