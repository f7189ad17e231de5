package com.android.altlang.dap.core.client

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlin.time.Duration

/**
 * A two-way stream used to carry framed DAP messages.
 *
 * Either a pair of already-open streams ([Stdio]) or a TCP socket ([Tcp]).
 */
interface DapTransport : AutoCloseable {
  /**
   * Plain DAP uses the same pair for framed messages, so wrappers can replace these without
   * changing the framing.
   */
  val input: InputStream
  val output: OutputStream

  /**
   * Whether this transport can open a sibling connection through [connectSibling].
   * Only [Tcp] with a sibling factory supports this.
   */
  val supportsChildSessions: Boolean get() = false

  /** Opens a sibling connection on the same endpoint. Only valid when [supportsChildSessions]. */
  suspend fun connectSibling(): DapTransport =
    throw UnsupportedOperationException(
      "Sibling connections are not supported by this transport",
    )

  /** Transport over already-open streams. */
  class Stdio(
    override val input: InputStream,
    override val output: OutputStream,
  ) : DapTransport {
    override fun close() {
      // Each close runs in its own runCatching, so a failing input close still lets the output
      // close.
      runCatching { input.close() }
      runCatching { output.close() }
    }
  }

  /**
   * TCP transport over an [java.net.Socket].
   *
   * @property soTimeout optional blocking-read timeout applied to the socket.
   * @property connectSiblingFactory opens another connection to the same endpoint;
   *   when present the transport supports [connectSibling] and [supportsChildSessions].
   */
  class Tcp
    internal constructor(
      private val socket: Socket,
      override val input: InputStream = socket.getInputStream(),
      override val output: OutputStream = socket.getOutputStream(),
      val soTimeout: Duration? = null,
      private val connectSiblingFactory: (suspend () -> Tcp)? = null,
    ) : DapTransport {

      override val supportsChildSessions: Boolean
        get() = connectSiblingFactory != null

      // Without a factory this throws UnsupportedOperationException, so check
      // supportsChildSessions first.
      override suspend fun connectSibling(): DapTransport =
        (
          connectSiblingFactory
            ?: throw UnsupportedOperationException(
              "Sibling connections are not supported by this transport",
            )
        ).invoke()

      init {
        // Disabling Nagle sends small DAP messages at once; if the option can't be set the socket
        // still works.
        runCatching { socket.tcpNoDelay = true }
        soTimeout?.let {
          // Truncated to whole milliseconds: 1.5 s becomes 1500, but under 1 ms becomes 0, which a
          // Socket treats as no timeout.
          runCatching { socket.soTimeout = it.inWholeMilliseconds.toInt() }
        }
      }

      override fun close() {
        // Closing the socket also closes the socket's own streams.
        runCatching { socket.close() }
      }
    }
}
