package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.TerminateArguments

/**
 * Tears down a DAP session with a capability-respecting detach or terminate request.
 */
object DapSessionTeardown {

    private val log = Logger.getInstance(DapSessionTeardown::class.java)

    /**
     * Caller-resolved adapter capabilities. All default to false, so an unknown adapter
     * degrades to the conservative leave-running/disconnect path.
     */
    data class Support(
        /** `supportsTerminateRequest` - `terminate` may be sent before `disconnect`. */
        val supportsTerminate: Boolean = false,
        /** `supportsTerminateDebuggee` - `disconnect(terminateDebuggee=true)` is honoured. */
        val supportsTerminateDebuggee: Boolean = false,
        /** `supportsSuspendDebuggee` - `disconnect(suspendDebuggee=true)` is honoured. */
        val supportsSuspendDebuggee: Boolean = false,
    )

    /**
     * Run the full teardown sequence for one session.
     *
     * @param client the live client; every request honours [timeout].
     * @param support caller-resolved capabilities.
     * @param kind launch vs. attach.
     * @param policy explicit override; defaults per [DapRequestKind].
     * @param timeout per-request guard; a non-responsive `terminate` escalates to `disconnect`.
     */
    suspend fun run(
        client: DapClient,
        support: Support,
        kind: DapRequestKind,
        policy: DapDetachPolicy = DapDetachPolicy.defaultFor(kind),
        timeout: Duration = DapSessionRequest.DEFAULT_TEARDOWN_TIMEOUT,
    ) {
        val effective = effectivePolicy(policy, kind, support)
        when (effective) {
            DapDetachPolicy.KILL -> {
                // Attach only reaches this branch when effectivePolicy confirmed
                // supportsTerminateDebuggee.
                if (kind == DapRequestKind.LAUNCH) {
                    killLaunched(client, support, timeout)
                } else {
                    // Attach: disconnect(terminateDebuggee=true) is capability-gated by effectivePolicy.
                    disconnect(client, timeout, terminate = true)
                }
            }
            DapDetachPolicy.LEAVE_RUNNING -> disconnect(client, timeout, terminate = false)
            DapDetachPolicy.SUSPEND -> disconnect(client, timeout, terminate = false, suspend = true)
        }
    }

    /**
     * Resolve the requested [policy] against adapter [Support] capabilities: KILL on a non-launch
     * adapter that cannot honour `terminateDebuggee` degrades to LEAVE_RUNNING; SUSPEND without
     * `supportsSuspendDebuggee` degrades to LEAVE_RUNNING. Both degradations are LEAVE_RUNNING and
     * therefore kill-free.
     */
    internal fun effectivePolicy(policy: DapDetachPolicy, kind: DapRequestKind, support: Support): DapDetachPolicy =
        when (policy) {
            DapDetachPolicy.KILL ->
                if (kind == DapRequestKind.LAUNCH || support.supportsTerminateDebuggee) {
                    policy
                } else {
                    log.info("adapter does not support terminateDebuggee; leaving the attached debuggee running")
                    DapDetachPolicy.LEAVE_RUNNING
                }
            DapDetachPolicy.LEAVE_RUNNING -> policy
            DapDetachPolicy.SUSPEND ->
                if (support.supportsSuspendDebuggee) {
                    policy
                } else {
                    log.info("adapter does not support suspendDebuggee; leaving the debuggee running")
                    DapDetachPolicy.LEAVE_RUNNING
                }
        }

    /**
     * Terminate a launched debuggee. Prefers a cooperative `terminate` request when the adapter
     * advertises `supportsTerminateRequest`; otherwise escalates straight to `disconnect(
     * terminateDebuggee=true)`. Any `terminate` failure/timeout also escalates - logged, never
     * an error.
     */
    private suspend fun killLaunched(client: DapClient, support: Support, timeout: Duration) {
        if (support.supportsTerminate) {
            try {
                withTimeout(timeout) { client.terminate(TerminateArguments()) }
                // A terminate that answers ends teardown here; disconnect is sent only after
                // terminate fails or times out.
                return
            } catch (cancelled: TimeoutCancellationException) {
                log.info("terminate did not answer within $timeout; escalating to disconnect(terminateDebuggee=true)")
            } catch (cancelled: CancellationException) {
                // Cancellation of the calling coroutine is rethrown rather than escalated, so an
                // abandoned teardown sends no disconnect.
                throw cancelled
            } catch (failure: Throwable) {
                log.info("terminate failed; escalating to disconnect(terminateDebuggee=true)", failure)
            }
        }
        disconnect(client, timeout, terminate = true)
    }

    private suspend fun disconnect(
        client: DapClient,
        timeout: Duration,
        terminate: Boolean,
        suspend: Boolean = false,
    ) {
        // A disconnect timeout is not caught here; the TimeoutCancellationException reaches the
        // caller of run.
        withTimeout(timeout) {
            val arguments = DisconnectArguments()
            arguments.terminateDebuggee = terminate
            // suspendDebuggee is set only when requested, so it stays unset for KILL and
            // LEAVE_RUNNING.
            if (suspend) {
                arguments.suspendDebuggee = true
            }
            client.disconnect(arguments)
        }
    }
}
