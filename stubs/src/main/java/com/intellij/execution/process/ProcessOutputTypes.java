// Stand-in for the host IDE's ProcessOutputTypes: the keys of a process's output streams.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputTypes {
  public static final Key<Object> SYSTEM = Key.create("system");
  public static final Key<Object> STDOUT = Key.create("stdout");
  public static final Key<Object> STDERR = Key.create("stderr");

  private ProcessOutputTypes() {}
}
