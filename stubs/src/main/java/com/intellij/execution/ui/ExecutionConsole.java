// Stand-in for the host IDE's ExecutionConsole: the console part of a run or debug session's UI.
package com.intellij.execution.ui;

public interface ExecutionConsole {
}
