package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.core.session.DapRequestKind

/**
 * Context handed to every registered [DapCardProvider] when building the
 * merged [DapCardSet].
 */
internal data class DapCardContext(
  val adapterId: String,
  val languageId: String,
  val requestKind: DapRequestKind,
  val hostAttributes: Map<String, Any> = emptyMap(),
  /**
   * Request dialect of the adapter; defaults to [adapterId].
   */
  val requestDialect: String = adapterId,
)
