// Stand-in for the host IDE's ControlFlowException: marks exceptions that steer control flow and are
// never logged.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}
