package com.android.altlang.dap.core.adapter

/** Host plus TCP port of a debug server. */
data class DapHostPort(val host: String, val port: Int) : DapDebugServerAddress {
  /**
   * Formats as host:port, e.g. localhost and 5005 give "localhost:5005".
   */
  override fun toString(): String = "$host:$port"
}
