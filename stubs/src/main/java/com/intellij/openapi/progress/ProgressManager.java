// Stand-in for the IDE's ProgressManager. The stand-in runs no cancellable progress indicators, so
// there is nothing to cancel.
package com.intellij.openapi.progress;

public final class ProgressManager {
  private ProgressManager() {
  }

  public static void checkCanceled() {
  }
}
