// Stand-in for the host IDE's ModificationTracker: a count that grows with each change.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();
}
