/*
 * Wraps a DapDebugProcess as a function value that forwards each pair of IDE line breakpoint and
 * adapter-reported Breakpoint to dispatchAdapterResponse.
 */
package com.android.altlang.dap.core.session

import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.eclipse.lsp4j.debug.Breakpoint

internal class BreakpointSyncDispatcher(private val receiver: DapDebugProcess) :
    (XLineBreakpoint<*>, Breakpoint) -> Unit {
    override fun invoke(breakpoint: XLineBreakpoint<*>, adapterBreakpoint: Breakpoint) =
        receiver.dispatchAdapterResponse(breakpoint, adapterBreakpoint)
}
