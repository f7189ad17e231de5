package com.android.altlang.dap.core.client

/** Direction of a DAP message relative to the client. */
enum class DapWireDirection {
  /** Adapter -> client. */
  INCOMING,

  /** Client -> adapter. */
  OUTGOING,
}
