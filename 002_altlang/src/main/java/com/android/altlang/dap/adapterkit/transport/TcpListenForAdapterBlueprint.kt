package com.android.altlang.dap.adapterkit.transport

import com.android.altlang.dap.core.client.DapTransport
import com.android.altlang.dap.core.run.DapTransportBlueprint
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Backend blueprint that binds a TCP listener on a dynamically chosen
 * loopback port and accepts the single connection the DAP server dials
 * back to it.
 *
 *  - [port] is readable synchronously the moment [bind] returns.
 *  - [connectTransport] just *accepts* the dial-back on that listener and
 *    closes the listener afterwards.
 *
 * The listener is bound eagerly in [bind] so [port] is stable before
 * [connectTransport] runs.
 */
class TcpListenForAdapterBlueprint private constructor(
  private val listener: Lazy<ServerSocket>,
  private val config: TcpConnectorConfig,
) : DapTransportBlueprint {
  /** Binds the listener lazily, on first use of [port] or [connectTransport]. */
  constructor(
    config: TcpConnectorConfig = TcpConnectorConfig()
  ) : this(lazy { ServerSocket(0, BACKLOG, InetAddress.getLoopbackAddress()) }, config)

  /** The pre-bound listener plus the blueprint that owns it. */
  data class Bound(val port: Int, val blueprint: TcpListenForAdapterBlueprint)

  /**
   * The port the adapter dials back to. Reading it binds the listener if it
   * is not bound yet.
   */
  val port: Int get() = listener.value.localPort

  override suspend fun connectTransport(process: Process?): DapTransport {
    val readyTimeout = config.readyTimeout
    var socket: Socket? = null
    var handedOff = false
    try {
      try {
        val connectedSocket =
          withTimeout(readyTimeout) {
            // Watch the process so a dead adapter turns an indefinite block on
            // accept() into a fast failure rather than a hang to the timeout.
            withProcessDeathWatcher(process, onProcessDeath = { listener.value.runCatching { close() } }) {
              // accept() blocks its thread, so it runs on the IO pool.
              withContext(Dispatchers.IO) {
                // accept() ignores coroutine cancellation, so close the listener
                // on cancellation to unblock it.
                suspendCancellableCoroutine { cont ->
                  cont.invokeOnCancellation { listener.value.runCatching { close() } }
                  try {
                    val accepted = listener.value.accept()
                    // Recorded before resuming so that, if cancellation wins the race and the
                    // resumed value is dropped, the finally block still closes the accepted
                    // socket.
                    socket = accepted
                    cont.resume(accepted)
                  } catch (e: Exception) {
                    // A listener closed by cancellation or the death watcher makes accept() throw
                    // a SocketException, which surfaces below.
                    cont.resumeWithException(e)
                  }
                }
              }
            }
          }
        socket = connectedSocket
        // An adapter that died after dialing back is still treated as a failure
        // rather than handing back a socket to a dead process.
        if (process != null && !process.isAlive) {
          throw IOException(
            "DAP server exited before dialing back to 127.0.0.1:${port} (exit=${runCatching { process.exitValue() }.getOrElse { -1 }})"
          )
        }
        val transport =
          DapTransport.Tcp(
            socket = connectedSocket,
            soTimeout = config.soTimeout,
          )
        // Set just before returning so the finally block leaves the handed-off socket open.
        handedOff = true
        return transport
      } catch (te: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so it is rethrown as an
        // IOException to report a failure rather than look like caller cancellation.
        throw IOException(
          "Timed out after ${readyTimeout.inWholeMilliseconds}ms waiting for the DAP " +
            "server to dial back to 127.0.0.1:${port}",
          te,
        )
      } catch (se: SocketException) {
        // accept() failed because the listener was closed: the adapter died
        // before dialing back (the death watcher closed it), or an unrelated
        // close ran.
        if (process != null && !process.isAlive) {
          throw IOException(
            "DAP server exited before dialing back to 127.0.0.1:${port} (exit=${runCatching { process.exitValue() }.getOrElse { -1 }})"
          )
        }
        // Reached when no process is given or it is still alive.
        throw IOException("Listener socket closed before connection was accepted", se)
      }
    } finally {
      // Only a single dial-back is accepted, so the listener is no longer needed.
      runCatching { listener.value.close() }
      // Once the transport is returned, the socket belongs to it; on any earlier failure,
      // including the dead-process check, it is closed here.
      if (!handedOff) {
        runCatching { socket?.close() }
      }
    }
  }

  companion object {
    /** Listen backlog of the loopback server socket. */
    private const val BACKLOG = 5

    /**
     * Binds the listener eagerly so callers can read [Bound.port] before any
     * `connectTransport()` runs. The [Bound.blueprint] reuses the already-bound
     * socket via `lazyOf(...)`, so [Bound.port] and the socket the launcher
     * accepts on are guaranteed to be the same.
     *
     * Throws [IOException] if no loopback ephemeral port can be bound.
     */
    fun bind(config: TcpConnectorConfig = TcpConnectorConfig()): Bound {
      // Port 0 lets the OS pick a free ephemeral port, bound to loopback only.
      val listener = ServerSocket(0, BACKLOG, InetAddress.getLoopbackAddress())
      val blueprint =
        TcpListenForAdapterBlueprint(
          listener = lazyOf(listener),
          config = config,
        )
      // Read from the socket itself, so it matches the port that connectTransport() accepts on.
      return Bound(port = listener.localPort, blueprint = blueprint)
    }

  }

  /** Closes the listener if it was ever bound. */
  override fun close() {
    // Checking first keeps close() from binding a fresh socket only to close it.
    if (listener.isInitialized()) {
      runCatching { listener.value.close() }
    }
  }
}
