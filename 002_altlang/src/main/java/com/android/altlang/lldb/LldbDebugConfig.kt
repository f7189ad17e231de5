package com.android.altlang.lldb

import java.nio.file.Path

/**
 * The backslashes stop Kotlin from treating the dollar signs as a string template, so the constant
 * holds the literal text $SOCKET_URL$, dollar signs included. Any text meant to match this macro
 * must contain that exact token, with no substitution applied here.
 */
const val MACRO_SOCKET_URL = "\$SOCKET_URL\$"

/**
 * Configuration for launching the LLDB debug server.
 */
data class LldbDebugConfig(

  /**
   * Paths containing symbol files for source-level debugging.
   */
  val symbolSearchPaths: List<Path> = emptyList(),

  /**
   * Paths containing additional debug files.
   */
  val debugFileSearchPaths: List<Path> = emptyList(),

  /**
   * Source path mappings.
   */
  val sourceMappings: Map<String, String> = emptyMap(),

  /**
   * Custom module search paths to use when LLDB fails to load symbols.
   */
  val moduleSearchPaths: Map<String, Path> = emptyMap(),

  /**
   * The sysroot path.
   */
  val sysroot: Path? = null,

  /**
   * Whether ART JNI debugging is used.
   */
  val isArtJni: Boolean = false,

  /**
   * The jstring reader path.
   */
  val jstringReaderPath: Path? = null,

  /**
   * Paths of Rust visualizers.
   */
  val rustVisualizerPaths: List<Path> = emptyList(),

  val disableUnsupportedLanguageWarnings: Boolean = false,

  /**
   * If true, disables the address space randomization (ASLR).
   */
  val disableAslr: Boolean = true,

  val workingDirectory: String? = null,

  val remoteWorkingDirectory: String? = null,

  val remoteBinaryPath: String? = null,

  val program: Path? = null,

  val programArgs: List<String> = emptyList(),

  val environmentVariables: Map<String, String> = emptyMap(),

  val initCommands: List<String> = emptyList(),

  val preRunCommands: List<String> = emptyList(),

  val postRunCommands: List<String> = emptyList(),

  val launchCommands: List<String> = emptyList(),

  /**
   * Performance log paths, or null if there are none.
   */
  val performanceLogPaths: LldbPerformanceLogPaths? = null,
)
