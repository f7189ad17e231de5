package com.android.altlang.dap.core.session

import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.SteppingGranularity

/**
 * Pure request-assembly for the stepping requests. [singleThread] is set only when true, and a
 * granularity is sent only when one is given. These build and send nothing.
 */
object DapThreadStepRequests {
  fun next(threadId: Int, singleThread: Boolean, granularity: SteppingGranularity? = null) =
    NextArguments().also {
      it.threadId = threadId
      // Leaving the field unset when false keeps it null, so it is left out of the request instead
      // of being sent as false.
      if (singleThread) it.singleThread = true
      // A null granularity stays unset, so the adapter applies its own default.
      if (granularity != null) it.granularity = granularity
    }

  fun stepIn(threadId: Int, singleThread: Boolean, granularity: SteppingGranularity? = null) =
    StepInArguments().also {
      it.threadId = threadId
      if (singleThread) it.singleThread = true
      if (granularity != null) it.granularity = granularity
    }

  fun stepOut(threadId: Int, singleThread: Boolean, granularity: SteppingGranularity? = null) =
    StepOutArguments().also {
      it.threadId = threadId
      if (singleThread) it.singleThread = true
      if (granularity != null) it.granularity = granularity
    }
}
