/*
 * Gathers advisory findings on whether a debugger attach to a process id is likely to fail,
 * without trying the attach. forPtraceAttach runs five independent checks against one Host and
 * keeps the non-null results. Each check returns null when it does not apply to the platform or
 * when the facts it needs cannot be read. Host holds the OS, /proc root, container flag, current
 * user and three probe functions, which default to live lookups and can be replaced in tests. The
 * Linux checks read files under procRoot, and the macOS check runs a status command with a bounded
 * wait.
 */
package com.android.altlang.dap.adapterkit.attach

import com.android.altlang.dap.adapterkit.provision.AdapterPlatform
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.intellij.util.concurrency.AppExecutorUtil
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Advisory checks of whether a ptrace attach to a given process is likely to succeed.
 */
object AttachPreflight {

  /** Injectable view of the machine the adapter runs on. */
  class Host(
    val os: AdapterPlatform.Os? = AdapterPlatform.normalizeOs(System.getProperty("os.name").orEmpty()),
    val procRoot: Path = Path.of("/proc"),
    val inContainer: Boolean = Files.exists(Path.of("/.dockerenv")),
    val currentUser: String? = ProcessHandle.current().info().user().orElse(null),
    val processInfo: (Long) -> ProcessFacts? = ::liveProcessFacts,
    val isDescendantOfCurrentProcess: (Long) -> Boolean = ::liveIsDescendant,
    val developerModeStatus: () -> String? = ::liveDeveloperModeStatus,
  )

  /**
   * A null user means the owner could not be determined, and processOwner then reports nothing.
   */
  data class ProcessFacts(val user: String?)

  /** Runs every check and returns the findings that apply. */
  fun forPtraceAttach(pid: Long, host: Host = Host()): List<DapDiagnostic> = listOfNotNull(
    processExists(pid, host),
    processOwner(pid, host),
    ptraceScope(pid, host),
    alreadyTraced(pid, host),
    macDeveloperMode(host),
  )

  /**
   * A null from processInfo counts as "not running"; the live probe returns null when
   * ProcessHandle.of finds no process.
   */
  fun processExists(pid: Long, host: Host = Host()): DapDiagnostic? =
    if (host.processInfo(pid) != null) null
    else DapDiagnostic(
      DapDiagnostic.Severity.ERROR, "process.not_found",
      "No process with id $pid is running.",
      "Start the program first, or pick a live process.",
    )

  /**
   * If the process, its owner or the current user is unknown, no finding is made rather than a
   * guess; a root caller is never warned.
   */
  fun processOwner(pid: Long, host: Host = Host()): DapDiagnostic? {
    val facts = host.processInfo(pid) ?: return null
    val owner = facts.user ?: return null
    val current = host.currentUser ?: return null
    return if (owner == current || current == ROOT_USER) null
    else DapDiagnostic(
      DapDiagnostic.Severity.WARNING, "process.other_user",
      "Process $pid belongs to user '$owner', not '$current'.",
      "Attaching to another user's process requires running the debugger with elevated privileges.",
    )
  }

  /**
   * Linux only. A missing or unreadable file, or non-integer content, gives null. Example: content
   * "1" with a non-root user and a non-descendant pid gives a warning; "2" gives an error with a
   * remedy; "3" gives an error with no remedy.
   */
  fun ptraceScope(pid: Long, host: Host = Host()): DapDiagnostic? {
    if (host.os != AdapterPlatform.Os.LINUX) return null
    val raw = readTrimmed(host.procRoot.resolve("sys/kernel/yama/ptrace_scope")) ?: return null
    val scope = raw.toIntOrNull() ?: return null
    if (scope == 0) return null
    // Root may attach under scopes 1 and 2; scope 3 and above blocks everyone.
    if (scope < 3 && host.currentUser == ROOT_USER) return null
    val docs = "https://www.kernel.org/doc/Documentation/admin-guide/LSM/Yama.rst"
    return when (scope) {
      1 -> {
        // ptrace_scope 1 only restricts non-descendants, so a process in our own
        // tree can still be attached.
        if (host.isDescendantOfCurrentProcess(pid)) null
        else DapDiagnostic(
          DapDiagnostic.Severity.WARNING, "linux.ptrace_scope",
          "Linux ptrace_scope is 1: only a parent process or root may attach to process $pid.",
          ptraceScopeRemedy(host),
          docs,
        )
      }
      2 -> DapDiagnostic(
        DapDiagnostic.Severity.ERROR, "linux.ptrace_scope",
        "Linux ptrace_scope is 2: only a process with CAP_SYS_PTRACE may attach.",
        ptraceScopeRemedy(host),
        docs,
      )
      else -> DapDiagnostic(
        DapDiagnostic.Severity.ERROR, "linux.ptrace_scope",
        "Linux ptrace_scope is $scope: attaching is disabled until the machine reboots.",
        null,
        docs,
      )
    }
  }

  /**
   * Example: a status line "TracerPid:\t4321" gives tracer 4321 and an error. A value of 0 means
   * untraced, and a missing line or unparsable value gives null.
   */
  fun alreadyTraced(pid: Long, host: Host = Host()): DapDiagnostic? {
    if (host.os != AdapterPlatform.Os.LINUX) return null
    val status = readTrimmed(host.procRoot.resolve("$pid/status")) ?: return null
    val tracerLine = status.lineSequence().firstOrNull { it.startsWith("TracerPid:") } ?: return null
    val tracer = tracerLine.substringAfter(':').trim().toLongOrNull() ?: return null
    if (tracer == 0L) return null
    return DapDiagnostic(
      DapDiagnostic.Severity.ERROR, "linux.already_traced",
      "Process $pid is already being traced by process $tracer.",
      "Detach the other debugger first.",
    )
  }

  /**
   * Matches "disabled" case-insensitively anywhere in the output; any other output, or a null from
   * a failed or timed-out probe, gives no finding.
   */
  fun macDeveloperMode(host: Host = Host()): DapDiagnostic? {
    if (host.os != AdapterPlatform.Os.MAC) return null
    val output = host.developerModeStatus() ?: return null
    if (!output.lowercase().contains("disabled")) return null
    return DapDiagnostic(
      DapDiagnostic.Severity.WARNING, "macos.developer_mode",
      "macOS Developer Mode is disabled, so attaching may be refused or prompt for authorization.",
      "Run: sudo DevToolsSecurity -enable",
    )
  }

  /**
   * Inside a container the Yama setting belongs to the host, so the advice names the capability
   * flag first.
   */
  private fun ptraceScopeRemedy(host: Host): String =
    if (host.inContainer) "Run the container with --cap-add=SYS_PTRACE, or set ptrace_scope to 0 on the host."
    else "Run: echo 0 | sudo tee /proc/sys/kernel/yama/ptrace_scope"

  /**
   * A missing or non-regular path and an IOException both give null. Trimming drops the trailing
   * newline, so "1\n" parses as 1.
   */
  private fun readTrimmed(path: Path): String? {
    return try {
      if (!Files.isRegularFile(path)) null
      else Files.readString(path).trim()
    }
    catch (_: IOException) {
      null
    }
  }

  /**
   * An unavailable user gives ProcessFacts with a null user, not a null result, so the process
   * still counts as existing.
   */
  private fun liveProcessFacts(pid: Long): ProcessFacts? =
    ProcessHandle.of(pid).map { ProcessFacts(user = it.info().user().orElse(null)) }.orElse(null)

  /** Walks the parent chain looking for this adapter process. */
  private fun liveIsDescendant(pid: Long): Boolean {
    // The target pid itself counts: if it equals this process, the first step returns true.
    val self = ProcessHandle.current().pid()
    var cursor: ProcessHandle? = ProcessHandle.of(pid).orElse(null)
    while (cursor != null) {
      if (cursor.pid() == self) return true
      // The walk stops when parent() is empty, for example when an ancestor has already exited.
      cursor = cursor.parent().orElse(null)
    }
    return false
  }

  /**
   * Returns the combined stdout and stderr of the status command. Returns null if the command
   * cannot start, does not exit in time, or its output read fails or times out.
   */
  private fun liveDeveloperModeStatus(): String? =
    try {
      val process = ProcessBuilder("DevToolsSecurity", "-status")
        .redirectErrorStream(true)
        .start()
      // Output is read on a pool thread so the wait below stays bounded by the timeout.
      val output = CompletableFuture.supplyAsync(
        { process.inputStream.bufferedReader().use { it.readText() } },
        AppExecutorUtil.getAppExecutorService(),
      )
      try {
        // The process wait and the output wait each take up to the timeout, so the probe can block
        // for about twice that.
        if (process.waitFor(PROCESS_PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
          output.get(PROCESS_PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
        else null
      }
      finally {
        // Runs on every path, including normal exit, so no child process or reader task outlives
        // the probe.
        process.destroyForcibly()
        // Closing the stream unblocks the reader thread.
        output.cancel(true)
        runCatching { process.inputStream.close() }
      }
    }
    catch (_: IOException) {
      null
    }
    catch (_: InterruptedException) {
      // Restores the interrupt flag so callers further up can still see the interruption.
      Thread.currentThread().interrupt()
      null
    }
    catch (_: ExecutionException) {
      null
    }
    catch (_: TimeoutException) {
      null
    }

  private const val ROOT_USER = "root"
  /**
   * Applied separately to the process exit and to the output read.
   */
  private const val PROCESS_PROBE_TIMEOUT_SECONDS = 3L
}
