package com.android.altlang.dap.core.session

import org.eclipse.lsp4j.debug.Thread

/**
 * Pure helpers for the stop presentation decisions: which threads to show, whether a stop
 * attracts the user, and whether it counts as a breakpoint hit.
 *
 * These take only primitives (or an in-process [Thread]) and touch no session, no EDT, and no VFS.
 */
object DapStopPresentation {
  // The log message lldb reports for a native breakpoint hit.
  const val NATIVE_BREAKPOINT_HIT_LOG_MESSAGE = "Native breakpoint hit"

  // System property that marks a run under an integration test.
  const val INTEGRATION_TEST_SYSTEM_PROPERTY = "studio.run.under.integration.test"

  /**
   * The threads to render in the Frames panel, given the adapter's thread list at a stop, the
   * thread that just stopped, and the adapter's `allThreadsStopped` flag (null = adapter didn't
   * specify).
   *
   * Two rules:
   * - **Placeholder:** if the stopped thread isn't in the list, synthesize an entry so it's always
   *   representable.
   * - **allThreadsStopped:** when explicitly `false`, only the stopped thread is actually stopped,
   *   so the list is filtered to just that thread. Null (unspecified) leaves the list untouched.
   */
  fun threadsToPresent(
    threads: List<Thread>,
    stopThreadId: Int?,
    allThreadsStopped: Boolean?,
  ): List<Thread> {
    val withStopped =
      if (stopThreadId != null && threads.none { it.id == stopThreadId }) {
        // The placeholder goes first. Example: threads [1, 2] with stop thread 5 gives [5, 1, 2].
        listOf(placeholderThread(stopThreadId)) + threads
      } else {
        threads
      }
    // Both true and null keep every thread.
    if (allThreadsStopped != false) return withStopped
    // If the stop has no thread attached, leave the list untouched; filtering to a null
    // stopThreadId would drop every thread.
    if (stopThreadId == null) return withStopped
    // Example: threads [1, 2, 3], stop thread 2, allThreadsStopped false gives [2]. A synthesized
    // placeholder survives on its own.
    return withStopped.filter { it.id == stopThreadId }
  }

  /**
   * Whether a stop attracts the user. Transient hits, steps and goto stops don't.
   */
  fun attracts(
    reason: String?,
    hitTransient: Boolean,
  ): Boolean = !hitTransient && reason != "step" && reason != "goto"

  /**
   * True for a non-transient stop whose reason is one of the DAP breakpoint reasons.
   */
  fun isBreakpointStop(
    reason: String?,
    hitTransient: Boolean,
  ): Boolean =
    !hitTransient &&
      when (reason) {
        "breakpoint", "function breakpoint", "data breakpoint", "instruction breakpoint" -> true
        else -> false
      }

  /**
   * Only id and name are set; for id 5 the name is "Thread 5".
   */
  private fun placeholderThread(threadId: Int): Thread = Thread().apply {
    id = threadId
    name = "Thread $threadId"
  }
}
