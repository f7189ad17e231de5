package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.core.adapter.DapAttachTargetKind
import com.android.altlang.dap.core.session.DapRequestKind

/**
 * One kind of run a debugger's start can be. A module with more than one shape of program or target
 * supplies one scope for each.
 *
 * [attachTarget] is present exactly when [requestKind] is [DapRequestKind.ATTACH].
 */
data class DapLaunchScope(
  /** Stable id of the scope. */
  val id: String,
  /** Display name. */
  val displayName: String,
  /** Label for the program editor under this scope. */
  val programLabel: String,
  /** Whether this scope's program is a path. */
  val programIsPath: Boolean = true,
  /** Template applied when this scope is selected; null when the scope has none. */
  val defaultTemplate: Map<String, Any>? = null,
  /** Whether this scope launches a program or attaches to a target. */
  val requestKind: DapRequestKind = DapRequestKind.LAUNCH,
  /** The target shape an attach scope connects to; null on a launch scope. */
  val attachTarget: DapAttachTargetKind? = null,
) {
  init {
    // Both sides must agree: an ATTACH scope needs a non-null attachTarget, and any other kind
    // must leave it null. A mismatch throws IllegalArgumentException at construction, so the
    // defaults (LAUNCH, null) always pass.
    require((requestKind == DapRequestKind.ATTACH) == (attachTarget != null)) {
      "scope '$id': an attach scope names its attach target and a launch scope names none"
    }
  }
}
