/*
 * Finds the lldb-dap executable through the LldbPathMapper application service and offers it as a
 * DAP adapter that runs with the LLDB client environment. provision depends on resolve and throws
 * AdapterUnavailableException whenever resolve returns null. Local targets get a shorter teardown
 * timeout than other platforms.
 */
package com.android.altlang.dap.lldbbuiltin

import com.android.altlang.dap.core.adapter.AdapterUnavailableException
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.adapter.isLocal
import com.android.altlang.dap.core.session.DapSessionRequest
import com.android.altlang.dap.lldbdapkit.LldbDapDescriptorBase
import com.android.altlang.lldb.LldbPathMapper
import com.android.altlang.lldb.applyLldbClientLaunchEnvironment
import com.intellij.util.application
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The adapter backed by Android Studio's bundled LLDB.
 */
internal class LldbBuiltinAdapterDescriptor : LldbDapDescriptorBase() {
  override val id: String = "lldb-builtin"
  override val displayName: String = "LLDB (bundled)"
  override val releaseTag: String? = null

  override fun resolve(): Path? {
    // A missing service and an IllegalStateException from the mapper both return null, so callers
    // handle only one not-found case.
    val mapper = application.getService(LldbPathMapper::class.java) ?: return null
    return try {
      mapper.getHostExecutable("lldb-dap")
    }
    catch (_: IllegalStateException) {
      null
    }
  }

  override fun provision(): Path =
    resolve() ?: throw AdapterUnavailableException("Android Studio's LLDB is not installed")

  // Passes the LLDB client environment to lldb-dap.
  override fun launchEnvironment(binary: Path): Map<String, String> =
    mutableMapOf<String, String>().also { applyLldbClientLaunchEnvironment(it) }

  /**
   * Local platforms wait one second for teardown, and every other platform uses the session
   * default.
   */
  override fun teardownTimeout(target: DapRequestTarget): Duration =
    if (target.platform.isLocal) 1.toDuration(DurationUnit.SECONDS) else DapSessionRequest.DEFAULT_TEARDOWN_TIMEOUT
}
