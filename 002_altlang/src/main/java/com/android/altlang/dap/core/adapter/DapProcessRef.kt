package com.android.altlang.dap.core.adapter

import com.intellij.execution.process.ProcessInfo
import com.intellij.util.execution.ParametersListUtil

/**
 * Platform-aware process reference.
 *
 * - [Pid] for processes addressed by pid on the given [DapExecutionPlatform].
 * - [Endpoint] for processes addressed by host and port.
 *
 * The `platform` is carried alongside the ref so a single handle still tells
 * which environment to resolve it against.
 */
sealed interface DapProcessRef {
  val platform: DapExecutionPlatform

  data class Pid(
    val pid: Long,
    val executablePath: String? = null,
    val commandLine: String? = null,
    val applicationPath: String? = null,
    override val platform: DapExecutionPlatform = DapExecutionPlatform.localHost(),
  ) : DapProcessRef {
    /**
     * Builds an IntelliJ [ProcessInfo] view for this attach candidate. The executable
     * name comes from [executablePath], or else from the first command line token.
     */
    fun toProcessInfo(): ProcessInfo {
      // A missing command line parses to no tokens, so the fallback name and the args are both
      // empty.
      val cmd = commandLine.orEmpty()
      val tokens = ParametersListUtil.parse(cmd)
      val first = tokens.firstOrNull().orEmpty()
      // Strips both separator styles so POSIX and Windows paths work, e.g. "/usr/bin/app" gives
      // "app", "C:\tools\app.exe" gives "app.exe".
      val executableName = executablePath?.substringAfterLast('/')?.substringAfterLast('\\')
        ?: first.substringAfterLast('/').substringAfterLast('\\')
      // Arguments are re-joined from the parsed tokens, so quoting follows join's rules rather
      // than the original text.
      val args = if (tokens.size > 1) ParametersListUtil.join(tokens.drop(1)) else ""
      return ProcessInfo(pid.toInt(), cmd, executableName, args, executablePath)
    }
  }

  /** Host-addressed attach handle for processes that are not addressed by pid. */
  data class Endpoint(
    val host: String,
    val port: Int,
    override val platform: DapExecutionPlatform,
  ) : DapProcessRef

  companion object {
    /**
     * Convenience: build a [Pid] from an IntelliJ [ProcessInfo]. Prefers the canonical
     * executable path when available, falls back to the non-empty executable name.
     */
    fun local(process: ProcessInfo): Pid = Pid(
      pid = process.pid.toLong(),
      executablePath = process.executableCannonicalPath.orElse(null)
        ?: process.executableName.takeIf { it.isNotEmpty() },
      commandLine = process.commandLine,
    )
  }
}
