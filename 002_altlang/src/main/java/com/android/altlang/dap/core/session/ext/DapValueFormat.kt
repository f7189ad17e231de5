package com.android.altlang.dap.core.session.ext

import org.eclipse.lsp4j.debug.ValueFormat

/**
 * The adapter's value presentation: whether it is supported and whether the user enabled it.
 */
interface DapValueFormat {
  val supported: Boolean

  var isEnabled: Boolean

  /** The format to send with requests, or null. */
  fun format(): ValueFormat?

  companion object {
    /** The neutral default: unsupported and never enabled. */
    val NONE: DapValueFormat = object : DapValueFormat {
      override val supported = false
      // Writes are ignored and reads always return false, so NONE can never be switched on.
      override var isEnabled: Boolean
        get() = false
        set(value) {}
      override fun format(): ValueFormat? = null
    }
  }
}
