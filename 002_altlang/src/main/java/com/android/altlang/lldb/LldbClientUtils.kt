package com.android.altlang.lldb

import com.intellij.openapi.components.service
import com.intellij.openapi.util.SystemInfo

fun applyLldbClientLaunchEnvironment(environment: MutableMap<String, String>) {
  val lldbPaths = service<LldbPathMapper>()
  val pythonHome = lldbPaths.getHostExecutablePythonHome().toString()
  val pythonPath = lldbPaths.getHostExecutablePythonPath().toString()
  val libPythonPath = lldbPaths.getHostExecutablePythonLib().toString()

  val envSeparator = if (SystemInfo.isWindows) ";" else ":"

  /** Prepends [value] to the existing value of [key] in the environment map, or sets it if absent. */
  fun prependEnvValue(key: String, value: String) {
    // Example on Linux: existing "/a" with value "/b" gives "/b:/a"; an absent key gets just "/b".
    environment[key] = environment[key]?.let { "$value$envSeparator$it" } ?: value
  }

  // Overwritten rather than prepended, so any inherited PYTHONHOME is replaced.
  environment["PYTHONHOME"] = pythonHome
  prependEnvValue("PYTHONPATH", pythonPath)

  if (SystemInfo.isWindows) {
    // Add the Python lib and home directories to PATH and set LLDB_DEBUGSERVER_PATH.
    prependEnvValue("PATH", libPythonPath)
    prependEnvValue("PATH", pythonHome)
    environment["LLDB_DEBUGSERVER_PATH"] = lldbPaths.getLldbServer().toString()
  } else if (SystemInfo.isLinux) {
    // Add the Python lib directory to LD_LIBRARY_PATH.
    prependEnvValue("LD_LIBRARY_PATH", libPythonPath)
    // Add lldb-server path to environment.
    environment["LLDB_DEBUGSERVER_PATH"] = lldbPaths.getLldbServer().toString()
  } else if (SystemInfo.isMac) {
    prependEnvValue("DYLD_LIBRARY_PATH", libPythonPath)
  }
}
