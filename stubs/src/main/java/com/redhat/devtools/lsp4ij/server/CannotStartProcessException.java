// Stand-in for LSP4IJ's CannotStartProcessException.
package com.redhat.devtools.lsp4ij.server;

public class CannotStartProcessException extends Exception {
  public CannotStartProcessException(String message, Throwable cause) {
    super(message, cause);
  }
}
