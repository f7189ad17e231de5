package com.android.altlang.dap.core.adapter

import com.android.altlang.dap.adapterkit.provision.AdapterPlatform

/**
 * Where a debuggee runs: the machine the IDE runs on, or a device reached through a bridge.
 *
 * @property os `android`, `linux`, `darwin` or `windows` (see `LldbRemotePlatform.OS_*`).
 */
sealed class DapExecutionPlatform {
  abstract val os: String

  data class LocalHost(override val os: String) : DapExecutionPlatform()

  /**
   * A device, e.g. `Device(serial, "adb", "android", "arm64")`.
   *
   * @property transport how the device is reached (`adb`).
   * @property debugServerAddress where a debug server staged on the device listens, once known.
   */
  data class Device(
    val id: String,
    val transport: String,
    override val os: String,
    val arch: String,
    val debugServerAddress: DapDebugServerAddress? = null,
  ) : DapExecutionPlatform()

  companion object {
    /** The machine the IDE runs on; its os comes from `os.name` (an unknown one stays as given). */
    fun localHost(): LocalHost {
      val name = System.getProperty("os.name").orEmpty()
      val os = when (AdapterPlatform.normalizeOs(name)) {
        AdapterPlatform.Os.MAC -> "darwin"
        AdapterPlatform.Os.LINUX -> "linux"
        AdapterPlatform.Os.WINDOWS -> "windows"
        null -> name.lowercase()
      }
      return LocalHost(os)
    }
  }
}

/** True for the machine the IDE runs on. */
val DapExecutionPlatform.isLocal: Boolean
  get() = this is DapExecutionPlatform.LocalHost

/** The debug server a remote platform names, or null (always null for the local host). */
val DapExecutionPlatform.debugServer: DapDebugServerAddress?
  get() = (this as? DapExecutionPlatform.Device)?.debugServerAddress
