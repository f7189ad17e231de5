package com.android.altlang.dap.core.breakpoints

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Runs [action] after a quiet period of [delay], resetting the timer whenever [schedule]
 * is called again. Only the most recently scheduled action runs; a [schedule] during
 * execution cancels the run in flight and starts a fresh one. [onComplete] is invoked
 * whenever a scheduled run ends, including by cancellation.
 */
class DebouncedAction(
  private val scope: CoroutineScope,
  private val delay: Duration,
  private val onComplete: () -> Unit = {},
  private val action: suspend () -> Unit,
) {
  private var job: Job? = null

  @Synchronized
  fun isPending(): Boolean = job != null

  @Synchronized
  fun schedule() {
    // Cancelling the previous run first keeps only the latest schedule alive.
    job?.cancel()
    job = scope.launch {
      try {
        delay(delay)
        action()
      } finally {
        synchronized(this@DebouncedAction) {
          // A reschedule during [action] replaced [job]; leave its (newer) slot intact.
          if (job == coroutineContext[Job]) job = null
        }
        // Runs outside the lock, and also after a cancelled run.
        onComplete()
      }
    }
  }

  @Synchronized
  fun cancel() {
    job?.cancel()
    job = null
  }
}
