package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.client.DapClient
import com.intellij.xdebugger.frame.XFullValueEvaluator

/**
 * The supplier of a value's *full* text for the expression **evaluateName**, or null when there is
 * none.
 */
interface DapFullValueProvider {
  fun fullValueEvaluator(client: DapClient, evaluateName: String, frameId: Int?): XFullValueEvaluator?

  companion object {
    // Declines for every name. overlay compares against this exact instance, so reuse it rather
    // than a new no-op object.
    val NONE: DapFullValueProvider = object : DapFullValueProvider {
      override fun fullValueEvaluator(client: DapClient, evaluateName: String, frameId: Int?): XFullValueEvaluator? = null
    }
  }
}
