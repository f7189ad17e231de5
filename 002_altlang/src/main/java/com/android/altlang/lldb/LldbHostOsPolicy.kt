package com.android.altlang.lldb

import com.intellij.openapi.util.SystemInfo

/** Host OS specific LLDB init commands. */
object LldbHostOsPolicy {
  /** On Windows the LLDB source cache is turned off. */
  fun createInitCommands(isWindows: Boolean = SystemInfo.isWindows): List<String> =
    if (isWindows) {
      // A single LLDB settings command, meant to run during initialization.
      listOf("settings set use-source-cache false")
    } else {
      // Other hosts need no extra commands.
      emptyList()
    }
}
