package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import java.util.concurrent.CancellationException

/**
 * Per-request helper for disconnect/terminate teardown of one client: runs [DapSessionTeardown]
 * against [target] with the given [support] snapshot and [policy], bounded by the request's
 * teardown timeout.
 */
internal class WireTeardownRequest(
    private val target: DapClient,
    private val support: DapSessionTeardown.Support,
    private val process: DapDebugProcess,
    private val policy: DapDetachPolicy,
) {

    /**
     * Best-effort: a failure here is logged at debug level and does not propagate; cancellation
     * is rethrown.
     */
    suspend fun run() {
        try {
            DapSessionTeardown.run(
                target,
                support,
                process.requestKind,
                policy,
                process.request.teardownTimeout,
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the enclosing coroutine is not reported as a failed
            // teardown.
            throw e
        } catch (t: Throwable) {
            process.log.debug("disconnect/terminate failed for a client (already gone?)", t)
        }
    }
}
