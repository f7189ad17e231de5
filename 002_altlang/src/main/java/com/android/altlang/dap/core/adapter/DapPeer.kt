package com.android.altlang.dap.core.adapter

import java.util.concurrent.CompletableFuture

/**
 * Handle for an active adapter connection. [notify] sends a notification;
 * [request] sends a request and returns a future for its result.
 */
interface DapPeer {
  /** Sends a DAP notification. */
  fun notify(method: String, param: Any?)

  /** Sends a DAP request and returns a future that completes with its result. */
  fun request(method: String, param: Any?): CompletableFuture<Any?>
}
