// Stand-in for the host IDE's ProcessCanceledException: thrown when running work is cancelled.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.ControlFlowException;

public class ProcessCanceledException extends RuntimeException implements ControlFlowException {
}
