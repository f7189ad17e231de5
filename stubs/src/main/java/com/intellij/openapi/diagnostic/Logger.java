// Stand-in for the host IDE's Logger: writes to standard error and keeps the records, where a
// run or test can read them.
package com.intellij.openapi.diagnostic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Logger {
  private static final List<String> RECORDS = new CopyOnWriteArrayList<>();

  private final String myCategory;

  private Logger(String category) {
    myCategory = category;
  }

  public static Logger getInstance(Class<?> cl) {
    return new Logger(cl.getName());
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  /** Stand-in only: every message logged so far, as "LEVEL - category - message". */
  public static List<String> getRecords() {
    return RECORDS;
  }

  private void log(String level, String message, Throwable t) {
    String record = level + " - " + myCategory + " - " + message + (t == null ? "" : ": " + t);
    RECORDS.add(record);
    if (!level.equals("DEBUG")) System.err.println(record);
  }

  public void debug(String message) { log("DEBUG", message, null); }

  public void debug(String message, Throwable t) { log("DEBUG", message, t); }

  public void info(String message) { log("INFO", message, null); }

  public void info(String message, Throwable t) { log("INFO", message, t); }

  public void warn(String message) { log("WARN", message, null); }

  public void warn(String message, Throwable t) { log("WARN", message, t); }
}
