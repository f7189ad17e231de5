/*
 * Bundles the start settings of a debug session, with defaults for a plain local launch and a
 * factory that asks an adapter descriptor for every target-dependent value.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Describes how a session starts: request kind, wire request, preflight diagnostics, platform, and teardown timeout.
 */
data class DapSessionRequest(
  val kind : DapRequestKind,
  val wireRequest: DapRequestKind = kind,
  val preflight: List<DapDiagnostic> = emptyList(),
  val platform: DapExecutionPlatform = DapExecutionPlatform.localHost(),
  val teardownTimeout: Duration = DEFAULT_TEARDOWN_TIMEOUT,
) {
  companion object {
    /**
     * Applies only when a request is built without an explicit timeout; forTarget takes the
     * descriptor's value instead.
     */
    val DEFAULT_TEARDOWN_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
    /**
     * A ready-made local launch: its wire request is also LAUNCH and it has no preflight
     * diagnostics.
     */
    val LAUNCH: DapSessionRequest = DapSessionRequest(kind = DapRequestKind.LAUNCH)

    /**
     * Caller-supplied diagnostics come first in preflight, followed by the descriptor's attach
     * preflight for the target.
     */
    fun forTarget(
      descriptor: DapAdapterDescriptor,
      target: DapRequestTarget,
      extraPreflight: List<DapDiagnostic> = emptyList(),
    ): DapSessionRequest =
      DapSessionRequest(
        kind = target.kind,
        wireRequest = descriptor.wireRequest(target),
        preflight = extraPreflight + descriptor.attachPreflight(target),
        platform = target.platform,
        teardownTimeout = descriptor.teardownTimeout(target),
      )
  }
}
