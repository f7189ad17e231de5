package com.android.altlang.dap.core.session.ext

/**
 * Watchpoints requested by a variable's container reference and name.
 */
interface DapWatchpointService {
  val supported: Boolean

  fun requestWatch(variablesReference: Int, name: String)

  companion object {
    val NONE: DapWatchpointService = object : DapWatchpointService {
      override val supported = false
      // Requests are dropped without error. supported is false so callers can hide the action.
      override fun requestWatch(variablesReference: Int, name: String) = Unit
    }
  }
}
