/*
 * Flow collector that drops every shell output element, so collecting into it only drains the
 * flow.
 */
package com.android.altlang.lldb

import com.android.adblib.ShellCommandOutputElement
import kotlinx.coroutines.flow.FlowCollector

internal object LldbServerOutputDiscard : FlowCollector<ShellCommandOutputElement> {
  override suspend fun emit(value: ShellCommandOutputElement) = Unit
}
