package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.adapter.describe
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.android.altlang.dap.core.run.dapRegistry
import com.intellij.xdebugger.XDebugSession

/**
 * One launch of a DAP session: the adapter, language profile, launch arguments and target,
 * plus the defaulted launch wiring — [debuggedProfiles], [request], [pathRemap],
 * [sessionName], [onSessionLive], and [clientId].
 *
 * [clientId] is what is announced as the protocol `clientID`; it defaults to "intellij".
 */
class DapSessionSpec(
  val descriptor: DapAdapterDescriptor,
  val profile: DapLanguageProfile,
  val args: Map<String, Any?>,
  val target: DapRequestTarget,
  val debuggedProfiles: List<DapLanguageProfile> = dapRegistry.profilesForAdapter(descriptor.id),
  val request: DapSessionRequest = DapSessionRequest.forTarget(descriptor, target),
  val pathRemap: DapPathRemap = DapPathRemap(),
  val sessionName: String = target.describe(),
  /**
   * Optional callback invoked with the [XDebugSession] of this launch; `null` when the caller
   * needs none.
   */
  val onSessionLive: (suspend (XDebugSession) -> Unit)? = null,
  val clientId: String = "intellij",
)
