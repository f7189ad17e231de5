package com.android.altlang.dap.core.session.ext

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * A product's module on a generic session. [attach] returns a participant or declines with null.
 */
interface DapSessionExtension {
  /**
   * Returning null declines, so none of the participant hooks run for this session.
   */
  fun attach(context: DapSessionContext): DapSessionParticipant?

  companion object {
    val EP_NAME: ExtensionPointName<DapSessionExtension> =
      ExtensionPointName.create("com.android.altlang.dap.sessionExtension")
  }
}
