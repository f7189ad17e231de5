package com.android.altlang.dap.core.session

/** The two ways a DAP session reaches its debuggee. */
enum class DapRequestKind {
  LAUNCH,
  ATTACH,
}
