/*
 * Holds the host target log path and the device gdb-remote log path together.
 */
package com.android.altlang.lldb

import java.nio.file.Path

data class LldbPerformanceLogPaths(
    val hostTargetLogPath: Path,
    val deviceGdbRemoteLogPath: Path,
)
