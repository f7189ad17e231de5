// Stand-in for the platform's sequential progress reporting: each step is logged where the IDE
// would show it in the task's progress bar.
package com.intellij.platform.util.progress

import com.intellij.openapi.diagnostic.Logger

class SequentialProgressReporter internal constructor() {
  fun indeterminateStep(text: String? = null) {
    Logger.getInstance("#com.intellij.platform.util.progress").info("Step: ${text.orEmpty()}")
  }
}

@Suppress("UNUSED_PARAMETER")
suspend fun <T> reportSequentialProgress(size: Int, action: suspend (reporter: SequentialProgressReporter) -> T): T =
  action(SequentialProgressReporter())
