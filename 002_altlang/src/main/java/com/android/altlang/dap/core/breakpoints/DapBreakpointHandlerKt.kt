@file:JvmName("DapBreakpointHandlerKt")

package com.android.altlang.dap.core.breakpoints

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.eclipse.lsp4j.debug.Breakpoint

/**
 * An unverified breakpoint is marked invalid with the adapter's message or the default text, never
 * null.
 */
fun applyAdapterResponse(session: XDebugSession, breakpoint: XLineBreakpoint<*>, response: Breakpoint) {
    val presentation = DapBreakpointPresentation.forResponse(response)
    if (presentation.verified) {
        session.setBreakpointVerified(breakpoint)
    } else {
        session.setBreakpointInvalid(breakpoint, presentation.errorMessage)
    }
}
