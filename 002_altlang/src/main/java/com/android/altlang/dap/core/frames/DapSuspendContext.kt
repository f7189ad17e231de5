package com.android.altlang.dap.core.frames

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext

/**
 * Suspend context over the loaded execution [stacks]. [activeStack] is the stack to surface as the
 * current one, or null when there is none.
 */
class DapSuspendContext(
    private val stacks: List<DapExecutionStack>,
    private val activeStack: DapExecutionStack?,
) : XSuspendContext() {

    /**
     * A null return means no stack is surfaced as current.
     */
    override fun getActiveExecutionStack(): XExecutionStack? = activeStack

    /**
     * Each call builds a new array in the order of the stacks list, and an empty list gives an
     * empty array.
     */
    override fun getExecutionStacks(): Array<XExecutionStack> = stacks.toTypedArray()
}
