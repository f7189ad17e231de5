package com.android.altlang.dap.lldbbuiltin

import com.android.adblib.AdbSession
import com.android.altlang.dap.core.adapter.DapDebugServerAddress
import com.android.altlang.dap.core.adapter.DapDebugServerUrl
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapHostPort
import com.android.altlang.lldb.AndroidRemoteDebugTarget
import com.android.altlang.lldb.RemoteLldbTarget
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Stages a remote LLDB debug server on an Android device. */
internal object LldbServerStaging {

  /**
   * A staged debug server: the [remote] target that owns it and the
   * [platform] rewritten to connect to it.
   */
  internal class Staged(
    val platform: DapExecutionPlatform.Device,
    val remote: RemoteLldbTarget,
  ) {
    /**
     * Closes the remote target, which owns the server. bindToSession and unstageInBackground both
     * end by calling this.
     */
    suspend fun unstage() = remote.closeAsync()

      fun bindToSession(session: XDebugSession) =
          session.addSessionListener(
              object : XDebugSessionListener {
                // The listener callback cannot suspend, so it starts the close in a coroutine and
                // does not wait for it to finish.
                override fun sessionStopped() {
                  unstageInBackground()
                }
              }
          )

      // Unstages on the application scope; once started, the unstaging is not cancelled.
      fun unstageInBackground(): Job {
          // The session that started this is ending, so the close runs on the application-level
          // scope, and Dispatchers.IO moves it off the calling thread.
          return service<LldbServerUnstaging>().scope.launch(
              context = Dispatchers.IO
          ) { withContext(NonCancellable) { unstage() } }
      }
  }

  /**
   * Prepares a debug server for process [pid].
   */
  suspend fun stage(
    session: AdbSession,
    cleanupSession: AdbSession,
    device: DapExecutionPlatform.Device,
    pid: Int,
    processName: String,
    processAbi: String?,
    deviceApiLevel: Int,
    deviceAbis: List<String>,
    indicator: ProgressIndicator?,
    packageName: String? = null,
  ): Staged {
    val remote =
      AndroidRemoteDebugTarget.prepare(
        session,
        cleanupSession,
        device.id,
        pid,
        processName,
        processAbi,
        packageName,
        deviceApiLevel,
        deviceAbis,
        supportConcurrentSessions = true,
        indicator,
      )
    // The copy changes only debugServerAddress and keeps the device id and all other fields.
    return Staged(device.copy(debugServerAddress = remote.socketUrl.toDebugServerAddress()), remote)
  }

  /**
   * Passes null for pid, processAbi and packageName, so the target is identified only by device,
   * processName and ABIs.
   */
  suspend fun stageForLaunch(
    session: AdbSession,
    cleanupSession: AdbSession,
    device: DapExecutionPlatform.Device,
    processName: String,
    deviceApiLevel: Int,
    deviceAbis: List<String>,
    indicator: ProgressIndicator?,
  ): Staged =
    AndroidRemoteDebugTarget.prepare(
        session,
        cleanupSession,
        device.id,
        pid = null,
        processName,
        processAbi = null,
        null,
        deviceApiLevel,
        deviceAbis,
        supportConcurrentSessions = true,
        indicator,
      )
      .let { Staged(device.copy(debugServerAddress = it.socketUrl.toDebugServerAddress()), it) }

  /**
   * Builds a Device from the serial and arch, using the fixed values "adb" and "android", and
   * delegates to the stage overload above. Here, unlike in that overload, indicator defaults to
   * null.
   */
  suspend fun stage(
    session: AdbSession,
    cleanupSession: AdbSession,
    deviceSerial: String,
    arch: String,
    pid: Int,
    processName: String,
    processAbi: String?,
    deviceApiLevel: Int,
    deviceAbis: List<String>,
    indicator: ProgressIndicator? = null,
    packageName: String? = null,
  ): Staged =
    stage(
      session,
      cleanupSession,
      DapExecutionPlatform.Device(deviceSerial, "adb", "android", arch),
      pid,
      processName,
      processAbi,
      deviceApiLevel,
      deviceAbis,
      indicator,
      packageName,
    )

  fun toDebugServerAddress(url: String): DapDebugServerAddress = url.toDebugServerAddress()
}

/**
 * Matches the whole string only, with a host that has no colon or slash followed by a decimal
 * port.
 */
private val FORWARDED_PORT = Regex("""^connect://([^:/]+):(\d+)$""")

internal fun String.toDebugServerAddress(): DapDebugServerAddress =
  FORWARDED_PORT.matchEntire(this)?.let {
    DapHostPort(it.groupValues[1], it.groupValues[2].toInt())
  } ?: DapDebugServerUrl(this)
