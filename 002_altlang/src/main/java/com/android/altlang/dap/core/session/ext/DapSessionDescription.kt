package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.session.DapPathRemap
import com.android.altlang.dap.core.session.DapSessionRequest

/**
 * The bridge's description of what the session is talking to.
 *
 * [debuggedProfileIds] is the run configuration's ordered set of profile ids.
 */
class DapSessionDescription(
  val sessionName: String,
  val adapterId: String?,
  val profileId: String,
  val debuggedProfileIds: List<String>,
  val request: DapSessionRequest,
  val requestArgs: Map<String, Any?>,
  val pathRemap: DapPathRemap,
  val clientId: String,
  /** Whether the adapter process was spawned, if known. */
  val adapterSpawned: Boolean?,
  /** The transport kind, if known. */
  val transport: String?,
  /** The adapter's static runInTerminal capability. */
  val runInTerminalSupported: Boolean,
)
