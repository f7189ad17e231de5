// Stand-in for the host IDE's ConsoleViewContentType: the kind of a piece of console text.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.util.Key;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");
  public static final ConsoleViewContentType LOG_INFO_OUTPUT = new ConsoleViewContentType("LOG_INFO_OUTPUT");
  public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT");

  private static final Map<Key<?>, ConsoleViewContentType> OTHER_TYPES = new ConcurrentHashMap<>();

  private final String myName;

  public ConsoleViewContentType(String name) {
    myName = name;
  }

  /** The type of the output of a process stream, or of a coloured part of it (see AnsiEscapeDecoder). */
  public static ConsoleViewContentType getConsoleViewType(Key<?> processOutputType) {
    if (processOutputType == ProcessOutputTypes.STDOUT) return NORMAL_OUTPUT;
    if (processOutputType == ProcessOutputTypes.STDERR) return ERROR_OUTPUT;
    if (processOutputType == ProcessOutputTypes.SYSTEM) return SYSTEM_OUTPUT;
    return OTHER_TYPES.computeIfAbsent(processOutputType, key -> new ConsoleViewContentType(key.toString()));
  }

  @Override
  public String toString() {
    return myName;
  }
}
