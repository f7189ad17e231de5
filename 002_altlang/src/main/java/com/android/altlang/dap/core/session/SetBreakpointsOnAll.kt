package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import java.util.concurrent.CancellationException
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse

/**
 * Same arguments go to the active client first, then siblings; a failed client contributes no
 * pair, so the result may be empty.
 */
internal suspend fun DapDebugProcess.setBreakpointsOnAll(
        args: SetBreakpointsArguments,
): List<Pair<DapClient, SetBreakpointsResponse>> {
    val out = mutableListOf<Pair<DapClient, SetBreakpointsResponse>>()

    // Read once so the call and the sibling fan-out use the same client.
    val active = activeClient

    try {
        out.add(active to active.setBreakpoints(args))
    } catch (ce: CancellationException) {
        // Propagate cancellation immediately instead of moving on to the
        // siblings; other failures of the active client are logged and
        // the siblings are still updated.
        throw ce
    } catch (t: Throwable) {
        log.warn("setBreakpoints failed for activeClient", t)
    }

    fanOutToSiblings(active) { sibling -> out.add(sibling to sibling.setBreakpoints(args)) }

    return out
}
