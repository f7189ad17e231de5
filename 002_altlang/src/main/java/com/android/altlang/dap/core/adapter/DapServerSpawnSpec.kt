package com.android.altlang.dap.core.adapter

import com.android.altlang.dap.core.run.DapTransportBlueprint

/** Concrete server-process launch instructions. */
data class DapServerSpawnSpec(
    val command: List<String>,
    val env: Map<String, String> = emptyMap(),
    val transport: DapTransportBlueprint,
)
