package com.android.altlang.lldb

import com.android.adblib.ShellCommandOutputElement
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ignores all output elements; collecting with it just consumes the flow.
 */
internal object LldbServerOutputDiscard2 : FlowCollector<ShellCommandOutputElement> {
  override suspend fun emit(value: ShellCommandOutputElement) = Unit
}
