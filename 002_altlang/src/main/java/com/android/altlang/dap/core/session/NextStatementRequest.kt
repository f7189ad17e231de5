package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.debug.GotoArguments
import org.eclipse.lsp4j.debug.GotoTargetsArguments
import org.eclipse.lsp4j.debug.Source
import java.util.concurrent.CancellationException

/**
 * Per-request helper for one "set next statement" call: it resolves the target line to a DAP
 * `GotoTarget` (via `gotoTargets`) and then moves execution there with `gotoExecution`.
 */
internal class NextStatementRequest(
    private val client: DapClient,
    private val process: DapDebugProcess,
    private val file: VirtualFile,
    private val dapLine: Int,
    private val source: Source,
    private val threadId: Int,
) {

    /**
     * Resolve [dapLine] to a `GotoTarget` and move there. When the adapter offers no target,
     * this is logged and nothing is sent.
     */
    suspend fun run() {
        try {
            val targetsArgs = GotoTargetsArguments().also {
                it.source = source
                it.line = dapLine
            }
            val response = client.gotoTargets(targetsArgs)
            // Only the first offered target is used. A null list and an empty list both count as
            // no target.
            val target = response.targets?.firstOrNull()
            if (target == null) {
                process.log.info(
                    "set next statement: adapter offered no goto target at ${file.path}:$dapLine",
                )
                // Returning here means gotoExecution is never sent, so execution stays where it
                // was.
                return
            }
            val gotoArgs = GotoArguments().also {
                it.threadId = threadId
                it.targetId = target.id
            }
            client.gotoExecution(gotoArgs)
        } catch (e: CancellationException) {
            // cancellation is rethrown, not logged
            throw e
        } catch (t: Throwable) {
            // A throw from either request is logged as a warning and not propagated. Cancellation
            // was rethrown above.
            process.log.warn("set next statement failed", t)
        }
    }
}
