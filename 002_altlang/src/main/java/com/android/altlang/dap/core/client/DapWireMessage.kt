package com.android.altlang.dap.core.client

/** A single DAP wire message with its raw JSON body and capture time. */
data class DapWireMessage(
  val direction: DapWireDirection,
  val rawJson: String,
  val timestampMillis: Long = System.currentTimeMillis(),
)
