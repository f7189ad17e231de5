/*
 * Runs a suspending block alongside a coroutine that awaits a process's exit and reports its code
 * until the block returns or throws.
 */
package com.android.altlang.dap.adapterkit.transport

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.awaitExit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private class ProcessWatcher

private val log = Logger.getInstance(ProcessWatcher::class.java)

/** Runs [block] with a watcher that runs [onProcessDeath] if [process] dies. */
internal suspend fun <T> withProcessDeathWatcher(
  process: Process?,
  onProcessDeath: (exitCode: Int) -> Unit,
  block: suspend () -> T,
): T = coroutineScope {
  val watcher = process?.let { proc ->
    launch {
      try {
        val exitCode = proc.awaitExit()
        onProcessDeath(exitCode)
      } catch (e: CancellationException) {
        // Rethrown so cancellation ends the watcher rather than being logged.
        throw e
      } catch (e: Exception) {
        log.debug("Process death watcher failed", e)
      }
    }
  }
  try {
    block()
  } finally {
    // Needed because coroutineScope waits for its children, so the call would otherwise not return
    // until the process exits.
    watcher?.cancel()
  }
}
