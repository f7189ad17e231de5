package com.android.altlang.dap.core.adapter

/** The attach variants of [DapRequestTarget] an adapter can serve. */
enum class DapAttachTargetKind {
  PROCESS_ID,
  PROCESS_NAME,
  ENDPOINT,
}
