package com.android.altlang.dap.runkit.cards

/** Stable launch phase key plus UI-facing metadata. */
data class DapCommandPhase(
  val key: String,
  val displayName: String,
  val description: String,
)
