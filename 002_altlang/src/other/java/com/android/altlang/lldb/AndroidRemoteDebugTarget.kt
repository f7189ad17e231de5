package com.android.altlang.lldb

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.intellij.execution.ExecutionException
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

/**
 * Launches a remote `lldb-server` on an Android device and exposes the connection URL together
 * with the cleanup needed when the debug session ends.
 */
object AndroidRemoteDebugTarget {
  /**
   * Prepares a remote `lldb-server` for debugging and returns the resources to be disposed along with
   * the remote session.
   */
  suspend fun prepare(
    session: AdbSession,
    cleanupSession: AdbSession,
    deviceSerial: String,
    targetProcessPid: Int?,
    processHint: String,
    processAbi: String? = null,
    packageName: String? = null,
    deviceApiLevel: Int = 30,
    deviceAbis: List<String> = emptyList(),
    supportConcurrentSessions: Boolean = false,
    indicator: ProgressIndicator? = null
  ): RemoteLldbTarget {
    indicator?.checkCanceled()

    indicator?.text = "Resolving device architectures…"
    val serverAbi = resolveLldbServerAbi(deviceAbis)
    val targetAbi = resolveTargetProcessAbi(processAbi, deviceAbis)

    val launchArgs = StartLldbServerArgs.create(
        processHint,
        supportConcurrentSessions
    )

    indicator?.checkCanceled()

    indicator?.text = "Launching remote LLDB server ($serverAbi)…"
    var deployedWorkingDir: String? = null
    var serverJob: Job? = null
    try {
        val server = launchLldbServer(
          session = session,
          deviceSerial = deviceSerial,
          launchArgs = launchArgs,
          architecture = serverAbi,
          targetWorkingDir = "/data/local/tmp/lldb",
          packageName = packageName,
          cleanupSession = cleanupSession
        )
        // Stored before any later step so the catch block can stop a server that was already
        // launched.
        serverJob = server.serverJob
        val targetWorkingDir = server.workingDirectory
        // Stays null if launchLldbServer throws, and then the catch block removes no directory.
        deployedWorkingDir = targetWorkingDir

        indicator?.checkCanceled()

        val selector = DeviceSelector.fromSerialNumber(deviceSerial)
        val sessionSubdirectory = launchArgs.sessionSubdirectory

        return RemoteLldbTarget(
          socketUrl = server.socketUrl,
          lldbServerAbi = serverAbi,
          targetProcessAbi = targetAbi,
          deviceApiLevel = deviceApiLevel,
          targetProcessPid = targetProcessPid,
          sessionSubdirectory = sessionSubdirectory,
          cleanupAction = { withContext(NonCancellable) {
            // A failure while stopping the job is swallowed so the device directory is still
            // removed.
            try { serverJob?.cancelAndJoin() } catch (_: Exception) { }
            // Device cleanup runs only for launches that use a per-session subdirectory.
            if (sessionSubdirectory != null) {
              cleanupDeviceSession(cleanupSession, selector, targetWorkingDir, packageName)
            }
          } }
        )
      } catch (e: Exception) {
        // Clean up the session if it was created and a subsequent step failed
        withContext(NonCancellable) {
          try { serverJob?.cancelAndJoin() } catch (_: Exception) { }
          val workingDir = deployedWorkingDir
          if (launchArgs.sessionSubdirectory != null && workingDir != null) {
            cleanupDeviceSession(cleanupSession, DeviceSelector.fromSerialNumber(deviceSerial), workingDir, packageName)
          }
        }
        // Cancellation is rethrown unwrapped so the coroutine still sees it as cancellation; every
        // other failure becomes an ExecutionException naming the device.
        if (e is CancellationException) {
          throw e
        }
        throw ExecutionException("Failed to prepare remote LLDB target on $deviceSerial: ${e.message}", e)
      }
  }

  /**
   * Stops remote `lldb-server` processes and removes the deployment directory as best effort.
   */
  private suspend fun cleanupDeviceSession(
    cleanupSession: AdbSession,
    deviceSelector: DeviceSelector,
    targetWorkingDir: String,
    packageName: String?
  ) {
    try {
      // If device services cannot be obtained, both the stop and the removal are skipped.
      val svcs = cleanupSession.deviceServices
      try {
        stopDeviceLldbServers(svcs, deviceSelector, targetWorkingDir, packageName)
      } catch (e: Exception) {
        // A failure to stop the server still lets the directory be removed.
      }
      removeDeviceDirectory(svcs, deviceSelector, targetWorkingDir, packageName)
    } catch (e: Exception) {
      // Cleanup is best-effort; failures are ignored.
    }
  }

}
