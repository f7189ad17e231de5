/*
 * Starts a no-debug DAP run by launching two coroutines in the caller's scope: one collects
 * adapter events and the other performs the handshake and launch request. They share the wire
 * client and the `ended` flag. The flag lets `onSessionEnded` fire at most once, whichever comes
 * first: `terminated`, `exited`, or the end of the pump. Handshake errors go to `onStartupFailure`
 * instead.
 */
package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.client.DapEvent
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.android.altlang.dap.core.output.DapOutputAdapter
import com.android.altlang.dap.core.session.DapInitializeArgs
import com.android.altlang.dap.core.session.DapLaunchArgs
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.core.session.DapSessionHandshake
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a DAP [DapSessionConnection] without the debug engine by sending
 * `launch(noDebug=true)`.
 *
 * Pipes `output` events into a stock IDEA [ConsoleView] via [DapOutputAdapter];
 * reports the session end once, when the adapter emits `terminated` or
 * `exited`, or when the event pump stops.
 */
object DapRunMode {

    private val log = Logger.getInstance(DapRunMode::class.java)

    fun start(
        scope: CoroutineScope,
        connection: DapSessionConnection,
        profile: DapLanguageProfile,
        launchArgs: Map<String, Any>,
        console: ConsoleView,
        onStartupFailure: (Throwable) -> Unit,
        onSessionEnded: (exitCode: Int?) -> Unit,
    ) {
        // compareAndSet on this flag lets only the first of the three end paths call
        // onSessionEnded.
        val ended = AtomicBoolean(false)
        val outputAdapter = DapOutputAdapter(
            console = console,
            scope = scope,
            skipCategories = DapOutputAdapter.RUN_MODE_SKIP,
        )

        val client = connection.wireClient()
        scope.launch {
            try {
                // Terminated reports a null exit code, Exited passes the adapter's exitCode, and
                // any other event is ignored.
                client.events.collect { event ->
                    when (event) {
                        is DapEvent.Output -> outputAdapter.accept(event.payload)
                        is DapEvent.Terminated -> if (ended.compareAndSet(false, true)) onSessionEnded(null)
                        is DapEvent.Exited -> if (ended.compareAndSet(false, true)) onSessionEnded(event.payload.exitCode)
                        else -> {}
                    }
                }
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling the scope is not logged as a pump failure; the
                // finally block still runs.
                throw ce
            } catch (t: Throwable) {
                log.warn("DAP run-mode event pump failed", t)
            } finally {
                // Covers a pump that completes or fails without a terminated or exited event,
                // reporting the end with a null exit code.
                if (ended.compareAndSet(false, true)) onSessionEnded(null)
            }
        }

        scope.launch {
            try {
                // With map plus, the right-hand entry wins, so noDebug=true replaces any noDebug
                // the caller passed before defaults are merged.
                DapSessionHandshake.run(
                    client = client,
                    initializeArgs = DapInitializeArgs.run(profile),
                    sendLaunchOrAttach = { client.launch(DapLaunchArgs.mergeDefaults(profile, DapRequestKind.LAUNCH, launchArgs + mapOf("noDebug" to true))) },
                )
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                log.warn("DAP run-mode startup failed", t)
                // This does not set `ended`, so the session end is still reported only by the
                // event pump.
                onStartupFailure(t)
            }
        }
    }
}
