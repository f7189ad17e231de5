// Stand-in for the host IDE's AnsiEscapeDecoder: splits text at ANSI escape sequences. Text outside
// any colour keeps its stream's key; text under an SGR colour gets a key of its own per stream and
// colour (ConsoleViewContentType.getConsoleViewType gives it a content type); other control
// sequences are dropped. The colour carries over from one call to the next.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnsiEscapeDecoder {
  private static final Map<String, Key<Object>> COLOURED_KEYS = new ConcurrentHashMap<>();

  private String myColour;

  public interface ColoredTextAcceptor {
    void coloredTextAvailable(String text, Key attributes);
  }

  public void escapeText(String text, Key outputType, ColoredTextAcceptor textAcceptor) {
    int start = 0;
    int i = 0;
    while (i < text.length()) {
      if (text.charAt(i) != '\u001b' || i + 1 >= text.length() || text.charAt(i + 1) != '[') {
        i++;
        continue;
      }
      int end = i + 2;
      while (end < text.length() && (text.charAt(end) < '@' || text.charAt(end) > '~')) end++;
      if (end >= text.length()) break;
      accept(text.substring(start, i), outputType, textAcceptor);
      if (text.charAt(end) == 'm') applySgr(text.substring(i + 2, end));
      start = i = end + 1;
    }
    accept(text.substring(start), outputType, textAcceptor);
  }

  private void applySgr(String parameters) {
    for (String parameter : parameters.isEmpty() ? new String[] {"0"} : parameters.split(";")) {
      if (parameter.equals("0") || parameter.equals("39")) myColour = null;
      else if (parameter.matches("3[0-7]|9[0-7]")) myColour = parameter;
    }
  }

  private void accept(String text, Key outputType, ColoredTextAcceptor textAcceptor) {
    if (text.isEmpty()) return;
    Key key = myColour == null ? outputType
        : COLOURED_KEYS.computeIfAbsent(outputType + ":" + myColour, name -> Key.create(name));
    textAcceptor.coloredTextAvailable(text, key);
  }
}
