package com.android.altlang.dap.core.adapter

/** Where a remote platform's debug server listens: a [DapHostPort] or a [DapDebugServerUrl]. */
sealed interface DapDebugServerAddress

/** A debug server reached through a URL other than plain host and port, e.g. `unix-abstract-connect://...`. */
data class DapDebugServerUrl(val url: String) : DapDebugServerAddress {
  override fun toString(): String = url
}
