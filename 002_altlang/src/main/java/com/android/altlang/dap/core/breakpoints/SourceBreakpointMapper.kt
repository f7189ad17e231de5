/*
 * Builds the DAP SourceBreakpoint for one IDE line breakpoint. The line always goes through the
 * source mapper, and the column is added only when the client's capabilities allow it. The
 * injected decorate callback then receives the finished payload to add anything further.
 */
package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.session.DapSourceMapper
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * Converts IDE breakpoint state into DAP SourceBreakpoint payloads.
 */
class SourceBreakpointMapper(
    private val sourceMapper: DapSourceMapper,
    private val capabilitiesProvider: () -> DapCapabilities?,
    private val decorate: (XLineBreakpoint<*>, SourceBreakpoint, DapCapabilities?) -> Unit
) {
    fun buildSourceBreakpoint(breakpoint: XLineBreakpoint<*>): SourceBreakpoint {
        val capabilities = capabilitiesProvider()
        val sourceBreakpoint = SourceBreakpoint().apply {
            line = sourceMapper.toDapLine(breakpoint.line)
            // Null capabilities count as unsupported, so the column is left out until capabilities
            // are known.
            if (capabilities?.supportsBreakpointLocationsRequest == true) {
                (breakpoint.properties as? DapBreakpointProperties)?.column?.let {
                    column = sourceMapper.toDapColumn(it)
                }
            }
        }
        decorate(breakpoint, sourceBreakpoint, capabilities)
        return sourceBreakpoint
    }
}
