package com.android.altlang.dap.core.session.ext

/**
 * A value-tree node carrying the DAP `variablesReference` of its parent.
 */
interface DapTreeValue {
  /**
   * Together with the node's name, this is the pair DapWatchpointService.requestWatch takes.
   */
  val parentVariablesReference: Int

  /** The capability bundle used for this node. */
  val valueTreeServices: DapValueTreeServices
}
