/*
 * Builds the ordered list of LLDB setup commands for a session. An optional setting that silences
 * unsupported-language warnings comes first, then one loading command for each given visualizer
 * path, in input order. Each path is quoted through LldbCommandLine before it goes into a command.
 */
package com.android.altlang.lldb

import com.android.altlang.dap.lldbkit.LldbCommandLine
import java.nio.file.Path

internal object LldbRustVisualizerPolicy {
  fun createInitCommands(
    rustVisualizerPaths: List<Path>,
    disableUnsupportedLanguageWarnings: Boolean = true,
  ): List<String> {
    val commands = mutableListOf<String>()
    if (disableUnsupportedLanguageWarnings) {
      // Turn off LLDB's unsupported-language warnings once during session setup.
      commands += "settings set target.process.unsupported-language-warnings false"
    }
    rustVisualizerPaths.forEach { scriptPath ->
      val quotedPath = LldbCommandLine.quote(scriptPath.toString())
      val fileName = scriptPath.fileName.toString()
      when {
        // Only a .py suffix selects Python import; every other file name, including one without an
        // extension, goes through command source.
        fileName.endsWith(".py") -> commands += "command script import $quotedPath"
        else -> commands += "command source -s 0 $quotedPath"
      }
    }
    return commands
  }
}
