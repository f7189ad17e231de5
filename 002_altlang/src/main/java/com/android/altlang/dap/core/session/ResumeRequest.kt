package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import org.eclipse.lsp4j.debug.ContinueArguments

/**
 * Per-request helper for `resume()`: sends one DAP `continue` request.
 */
internal class ResumeRequest(
    private val client: DapClient,
    private val process: DapDebugProcess,
    private val threadId: Int,
) {

    /**
     * Send `continue` for [threadId]. Any throw is logged and swallowed.
     */
    suspend fun run() {
        // This catches Throwable, CancellationException included, so any failure is logged and
        // run() returns normally.
        try {
            client.continueExecution(ContinueArguments().also { it.threadId = threadId })
        } catch (t: Throwable) {
            process.log.warn("continue failed", t)
        }
    }
}
