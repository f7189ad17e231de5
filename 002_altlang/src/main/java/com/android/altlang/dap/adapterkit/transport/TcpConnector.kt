/*
 * Opens a TCP connection to a DAP server and retries until the configured ready timeout, returning
 * a DapTransport.Tcp. connect runs the retry loop under withTimeout. Each attempt makes a fresh
 * Socket, connects it on the IO dispatcher, optionally checks that the listener keeps the
 * connection open, and wraps it. The callback given to withProcessDeathWatcher sets the shared
 * processDied flag and closes the socket held in activeSocket, and each attempt reads that flag
 * before connecting. buildTimeoutException turns the last failure into the final error.
 */
package com.android.altlang.dap.adapterkit.transport

import com.android.altlang.dap.core.client.DapTransport
import java.io.IOException
import java.io.PushbackInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object TcpConnector {
    suspend fun connect(
        address: InetSocketAddress,
        config: TcpConnectorConfig,
        process: Process? = null,
        connectSiblingFactory: (suspend () -> DapTransport.Tcp)? = null,
    ): DapTransport.Tcp {
        val start = TimeSource.Monotonic.markNow()
        val deadline = config.readyTimeout
        var lastFailure: Throwable? = null

        val activeSocket = AtomicReference<Socket>()
        val processDied = AtomicBoolean(false)

        try {
            // withTimeout is needed because the while condition is only checked between attempts
            // and cannot stop an attempt that is blocked inside a suspending call.
            return withTimeout(deadline) {
                withProcessDeathWatcher(process, { _ ->
                    processDied.set(true)
                    runCatching { activeSocket.get()?.close() }
                }) {
                    // The connect timeout of each attempt is trimmed to the time left, so the loop
                    // cannot run much past the deadline.
                    while (start.elapsedNow() < deadline) {
                        currentCoroutineContext().ensureActive()
                        checkProcessAlive(process, address, "before accepting a connection")

                        val attemptStart = TimeSource.Monotonic.markNow()
                        try {
                            return@withProcessDeathWatcher trySingleConnectionAttempt(
                                address, deadline, start, activeSocket, processDied, config, connectSiblingFactory
                            )
                        } catch (e: IOException) {
                            // This check comes first so that an IOException caused by
                            // cancellation, such as a socket closed by invokeOnCancellation, is
                            // not retried.
                            currentCoroutineContext().ensureActive()
                            lastFailure = e
                            // If the server process has exited, this throws an error with its exit
                            // code and the attempt's failure, instead of polling until the
                            // timeout.
                            checkProcessAlive(process, address, "during connection attempt", e)
                            val attemptDuration = attemptStart.elapsedNow()
                            // Attempts are spaced one pollInterval apart. With a 200ms interval,
                            // an attempt that took 50ms sleeps 150ms, and one that took 300ms
                            // retries at once.
                            val sleepDuration = config.pollInterval - attemptDuration
                            if (sleepDuration.isPositive()) {
                                delay(sleepDuration)
                            }
                        }
                    }
                    // This is reached only when the deadline passes between attempts before
                    // withTimeout fires.
                    throw buildTimeoutException(
                        address,
                        config,
                        lastFailure,
                        IOException("Connection timed out before attempt could be completed"),
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            // The timeout is reported as an IOException that carries the last attempt failure, not
            // as a cancellation.
            throw buildTimeoutException(address, config, lastFailure, e)
        }
    }

    private suspend fun trySingleConnectionAttempt(
        address: InetSocketAddress,
        deadline: Duration,
        start: TimeSource.Monotonic.ValueTimeMark,
        activeSocket: AtomicReference<Socket>,
        processDied: AtomicBoolean,
        config: TcpConnectorConfig,
        connectSiblingFactory: (suspend () -> DapTransport.Tcp)?,
    ): DapTransport.Tcp {
        // The socket is published before connecting so the death callback can close it. Checking
        // the flag after publishing covers a death that happened just before the set.
        val socket = Socket().also { socket ->
            activeSocket.set(socket)
            if (processDied.get()) {
                runCatching { socket.close() }
            }
        }
        var accepted = false
        try {
            val remaining = deadline - start.elapsedNow()
            // Example: with connectTimeout 2s and 500ms left, the timeout is 500ms. If the
            // remaining time is zero or negative it becomes 1ms, since a 0 timeout in
            // Socket.connect means wait forever.
            val boundedTimeout = minOf(config.connectTimeout, remaining).coerceAtLeast(1.milliseconds)
            // A null result means the proxy probe saw the connection dropped. The "rejected or
            // dropped" wording is matched by buildTimeoutException.
            val transport = attemptConnection(socket, address, boundedTimeout, processDied, config, connectSiblingFactory)
                ?: throw IOException("listener at ${address.hostString}:${address.port} accepted then rejected or dropped the connection before it was ready")
            accepted = true
            return transport
        } finally {
            // Ownership passes to the transport only on success, so every failure or cancellation
            // path closes the socket.
            if (!accepted) {
                runCatching { socket.close() }
            }
        }
    }

    private suspend fun attemptConnection(
        socket: Socket,
        address: InetSocketAddress,
        timeout: Duration,
        processDied: AtomicBoolean,
        config: TcpConnectorConfig,
        connectSiblingFactory: (suspend () -> DapTransport.Tcp)?,
    ): DapTransport.Tcp? {
        connectSocket(socket, address, timeout, processDied)
        currentCoroutineContext().ensureActive()

        // The probe may read one byte, so a pushback stream lets it put that byte back. The same
        // stream goes to the transport.
        val pushbackStream = PushbackInputStream(socket.getInputStream())
        if (config.stabilizeAcrossProxy && !survivesProxyProbe(socket, pushbackStream, config)) {
            return null
        }

        return DapTransport.Tcp(
            socket = socket,
            input = pushbackStream,
            soTimeout = config.soTimeout,
            connectSiblingFactory = connectSiblingFactory,
        )
    }

    private suspend fun connectSocket(
        socket: Socket,
        address: InetSocketAddress,
        timeout: Duration,
        processDied: AtomicBoolean,
    ) {
        withContext(Dispatchers.IO) {
            // The blocking connect runs inside the block, and a cancellation closes the socket,
            // which unblocks the connect.
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { runCatching { socket.close() } }
                try {
                    if (processDied.get()) {
                        runCatching { socket.close() }
                        cont.resumeWithException(IOException("Process died"))
                    } else {
                        socket.connect(address, timeout.inWholeMilliseconds.toInt())
                        cont.resume(Unit)
                    }
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                }
            }
        }
    }

    internal fun buildTimeoutException(
        address: InetSocketAddress,
        config: TcpConnectorConfig,
        lastFailure: Throwable?,
        fallbackCause: Throwable
    ): IOException {
        // This relies on the exact message text thrown in trySingleConnectionAttempt. Such a
        // failure becomes the direct cause, without the generic wrapper.
        val isRejectedOrDropped = lastFailure?.message?.contains("rejected or dropped") == true
        val cause = if (isRejectedOrDropped) {
            lastFailure
        } else {
            // If no attempt ever failed, the fallback cause is used instead of a null lastFailure.
            IOException("No connection attempt could be successfully completed within the timeout period", lastFailure ?: fallbackCause)
        }
        return IOException("Timed out after ${config.readyTimeout} waiting for DAP server at ${address.hostString}:${address.port}", cause)
    }

    private suspend fun survivesProxyProbe(
        socket: Socket,
        inputStream: PushbackInputStream,
        config: TcpConnectorConfig,
    ): Boolean = withContext(Dispatchers.IO) {
        val previous = socket.soTimeout
        // The read timeout is set to the probe duration only for this read and is restored in the
        // finally block.
        socket.soTimeout = config.proxyProbe.inWholeMilliseconds.toInt()
        try {
            // A read timeout means the connection stayed open; EOF or an I/O error means it was dropped.
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { runCatching { socket.close() } }
                try {
                    val next = inputStream.read()
                    when {
                        // EOF means the peer closed the connection. Data arriving is accepted only
                        // in relaxed mode, and the byte is pushed back so the transport still sees
                        // it.
                        next == -1 -> cont.resume(false)
                        config.relaxedProxyProbe -> {
                            inputStream.unread(next)
                            cont.resume(true)
                        }
                        else -> cont.resume(false)
                    }
                } catch (e: SocketTimeoutException) {
                    cont.resume(true)
                } catch (e: IOException) {
                    cont.resume(false)
                } catch (t: Throwable) {
                    // The coroutine is resumed only while it is active, so an error raised after
                    // cancellation does not resume it a second time.
                    if (cont.isActive) cont.resumeWithException(t)
                }
            }
        } finally {
            runCatching { socket.soTimeout = previous }
        }
    }

    internal fun checkProcessAlive(
        process: Process?,
        address: InetSocketAddress,
        stage: String,
        cause: Throwable? = null,
    ) {
        // A null process skips this check. exitValue is wrapped in runCatching and reports -1 if
        // it throws.
        if (process != null && !process.isAlive) {
            throw IOException(
                "DAP server at ${address.hostString}:${address.port} exited $stage (exit=${runCatching { process.exitValue() }.getOrDefault(-1)})",
                cause,
            )
        }
    }
}
