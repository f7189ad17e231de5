package com.android.altlang.dap.targets

import com.android.altlang.dap.core.session.DapRequestKind

/**
 * The typed content of a [DapTargetSelection]: a request kind, the [targetSelection] and a
 * request template.
 */
interface DapTargetConfiguration {
  fun requestKind(): DapRequestKind

  /**
   * Values may be null, so readers must handle missing entries.
   */
  fun requestTemplate(): Map<String, Any?>

  val targetSelection: DapTargetSelection?
}
