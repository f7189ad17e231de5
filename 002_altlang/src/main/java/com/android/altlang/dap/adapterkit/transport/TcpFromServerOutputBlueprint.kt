package com.android.altlang.dap.adapterkit.transport

import com.android.altlang.dap.core.client.DapTransport
import com.android.altlang.dap.core.run.DapTransportBlueprint
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * TCP transport that connects to a DAP endpoint discovered at runtime by regex-scanning the
 * adapter's output lines, which are fed in through [offerOutputLine].
 *
 * [announcementPattern] is interpreted by [DapServerOutputPattern], which extracts the port and
 * an optional host from a matching line.
 *
 * The wait for the announcement is bounded by [TcpConnectorConfig.readyTimeout]. Whatever is
 * left of that budget (but at least [TcpConnectorConfig.proxyProbe]) becomes the ready timeout
 * of the subsequent [TcpAfterStartupBlueprint] connect.
 */
public class TcpFromServerOutputBlueprint(
    private val announcementPattern: String,
    /**
     * Host to fall back to when the announced address is missing, blank or a wildcard
     * (`0.0.0.0` / `::`).
     */
    private val fallbackHost: String = "127.0.0.1",
    private val config: TcpConnectorConfig = TcpConnectorConfig(),
) : DapTransportBlueprint {

    private val pattern = DapServerOutputPattern(announcementPattern)

    // Completed (at most once) with the announced endpoint.
    private val announced = CompletableFuture<DapServerOutputPattern.Extraction>()

    override fun offerOutputLine(line: String) {
        // Once the future is done, whether by an announcement or by the exit watcher's failure,
        // later lines are ignored. The first matching line wins.
        if (announced.isDone) return
        val found = pattern.extract(line) ?: return
        announced.complete(found)
    }

    override suspend fun connectTransport(process: Process?): DapTransport {
        // Without a process, no exit watcher can fail the wait early.
        require(process != null) {
            "A server-output-announced TCP transport requires a spawned adapter process"
        }
        val timeout = config.readyTimeout
        // Taken before discovery so the time spent waiting counts against the budget.
        val start = TimeSource.Monotonic.markNow()

        val discovered = try {
            withTimeout(timeout) {
                withProcessDeathWatcher(
                    process,
                    { exit ->
                        // Fail the wait if the adapter exits before announcing its endpoint.
                        if (!announced.isDone) {
                            // This makes the await below throw this IOException instead of waiting
                            // out the full timeout.
                            announced.completeExceptionally(
                                IOException(
                                    "DAP server exited before announcing its endpoint " +
                                        "(pattern: $announcementPattern, exit=$exit)",
                                ),
                            )
                        }
                    },
                ) {
                    announced.await()
                }
            }
        } catch (e: TimeoutCancellationException) {
            // The timeout is rethrown as IOException, so callers see one failure type for both
            // exit and timeout.
            throw IOException(
                "Timed out after ${timeout.inWholeMilliseconds}ms waiting for the DAP server to " +
                    "announce its endpoint ($announcementPattern)",
                e,
            )
        }

        // A non-wildcard announced address is used as-is. Checking whether it is an any-local
        // address is a blocking InetAddress lookup, so it runs on the IO dispatcher.
        val host = withContext(Dispatchers.IO) {
            discovered.address?.takeIf { addr ->
                addr.isNotBlank() && addr !in WILDCARD_ADDRESSES &&
                    !runCatching {
                        // An address that fails to resolve counts as not any-local, so it is kept
                        // and handed to the connect as announced. Brackets are stripped so a
                        // literal like "[::1]" can be parsed.
                        InetAddress.getByName(addr.removeSurrounding("[", "]")).isAnyLocalAddress
                    }.getOrElse { false }
            }
        } ?: fallbackHost

        // The inner connect gets the rest of the ready timeout, never less than the proxy probe.
        val remaining = (timeout - start.elapsedNow()).coerceAtLeast(config.proxyProbe)
        // Worked example: a 10s ready timeout with 7s spent on discovery leaves 3s. If 9.9s were
        // spent and the proxy probe is 1s, the connect still gets 1s.
        return TcpAfterStartupBlueprint(
            InetSocketAddress(host, discovered.port),
            config.copy(readyTimeout = remaining),
        ).connectTransport(process)
    }

    private companion object {
        /**
         * These are only the literal spellings. Other wildcard forms are caught by the
         * isAnyLocalAddress check.
         */
        val WILDCARD_ADDRESSES = setOf("0.0.0.0", "::", "[::]")
    }
}
