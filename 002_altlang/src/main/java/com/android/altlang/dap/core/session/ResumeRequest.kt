package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import java.util.concurrent.CancellationException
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
     * Send `continue` for [threadId]. A cancellation is rethrown; any other throw is logged and swallowed.
     */
    suspend fun run() {
        // A failure is logged and run() returns normally; a cancellation still ends the caller.
        try {
            client.continueExecution(ContinueArguments().also { it.threadId = threadId })
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            process.log.warn("continue failed", t)
        }
    }
}
