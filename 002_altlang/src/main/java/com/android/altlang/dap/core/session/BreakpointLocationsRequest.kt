/*
 * Asks the active DAP client which breakpoint locations the adapter reports for a single line of a
 * source.
 */
package com.android.altlang.dap.core.session

import org.eclipse.lsp4j.debug.BreakpointLocationsArguments
import org.eclipse.lsp4j.debug.BreakpointLocationsResponse
import org.eclipse.lsp4j.debug.Source

internal suspend fun DapDebugProcess.requestBreakpointLocations(
        source: Source,
        dapLine: Int,
): BreakpointLocationsResponse =
    activeClient.breakpointLocations(
        BreakpointLocationsArguments().apply {
            this.source = source
            this.line = dapLine
            // Setting endLine equal to line keeps the query to that one line instead of a range.
            endLine = dapLine
        },
    )
