package com.android.altlang.dap.targets

/** A chosen value per configuration axis, plus the target it applies to. */
data class DapTargetSelection(
  val targetId: DapTargetId,
  val axisValues: Map<String, String> = emptyMap(),
)
