// Stand-in for the host IDE's SuspendPolicy: what a breakpoint hit suspends.
package com.intellij.xdebugger.breakpoints;

public enum SuspendPolicy { ALL, THREAD, NONE }
