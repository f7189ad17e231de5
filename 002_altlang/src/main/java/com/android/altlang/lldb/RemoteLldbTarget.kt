/*
 * Describes a remote LLDB server connection and its target process, and owns an optional cleanup
 * action that runs at most once. closeAsync and close share one atomic flag, so whichever call
 * sets it first runs the cleanup and every later call to either returns at once.
 */
package com.android.altlang.lldb

import com.android.sdklib.devices.Abi
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicBoolean

data class RemoteLldbTarget(
  val socketUrl: String,
  val lldbServerAbi: Abi,
  val targetProcessAbi: Abi,
  val deviceApiLevel: Int,
  val targetProcessPid: Int?,
  val sessionSubdirectory: String? = null,
  private val cleanupAction: (suspend () -> Unit)? = null,
) : AutoCloseable {
  private val isClosed = AtomicBoolean(false)

  suspend fun closeAsync() {
    if (!isClosed.compareAndSet(false, true)) {
      return
    }
    cleanupAction?.invoke()
  }

  override fun close() {
    if (!isClosed.compareAndSet(false, true)) {
      return
    }
    val cleanup = cleanupAction ?: return
    val application = ApplicationManager.getApplication()
    // Never block the EDT on cleanup; run it on a pooled thread instead.
    if (application != null && application.isDispatchThread) {
      application.executeOnPooledThread {
        runBlocking { cleanup() }
      }
    } else {
      // With no application, or off the dispatch thread, close blocks its caller until cleanup
      // finishes.
      runBlocking { cleanup() }
    }
  }
}
