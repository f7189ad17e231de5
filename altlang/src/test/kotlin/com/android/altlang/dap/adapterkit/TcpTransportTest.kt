/*
 * Exercises three TCP transport blueprints against real loopback sockets and child processes:
 * dialling a fixed address that only starts listening later, dialling an endpoint parsed from
 * lines the adapter prints, and listening for an adapter that dials back. Two of the cases also
 * hand over a process that exits at once and expect an IOException naming the exit code in under
 * five seconds, half the ten-second ready timeout, so the wait has to watch the process and not
 * only the clock.
 */
package com.android.altlang.dap.adapterkit

import com.android.altlang.dap.adapterkit.transport.TcpAfterStartupBlueprint
import com.android.altlang.dap.adapterkit.transport.TcpConnectorConfig
import com.android.altlang.dap.adapterkit.transport.TcpFromServerOutputBlueprint
import com.android.altlang.dap.adapterkit.transport.TcpListenForAdapterBlueprint
import com.android.altlang.dap.core.client.DapTransport
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** TCP transports: to an adapter that starts listening late, at an announced endpoint, and from one that dials back. */
class TcpTransportTest {
  private val config = TcpConnectorConfig(readyTimeout = 10.seconds)

  /** A server that starts listening on [port] after [delayMs] and writes a greeting to its one client. */
  private fun lateServer(port: Int, delayMs: Long) = thread {
    // The socket is bound only after the sleep, so earlier connection attempts are refused and
    // must be retried.
    Thread.sleep(delayMs)
    ServerSocket(port).use { server -> server.accept().use { it.getOutputStream().write("hello\n".toByteArray()) } }
  }

  /**
   * Reads a single line; each server in these tests writes exactly one.
   */
  private fun DapTransport.greeting() = input.bufferedReader().readLine()

  /**
   * Binds an ephemeral port and releases it at once, so nothing listens there until a test binds
   * it again.
   */
  private fun freePort() = ServerSocket(0).use { it.localPort }

  @Test
  fun `a known address is retried until the adapter listens, and an adapter that dies fails fast`() = runBlocking {
    val port = freePort()
    // The 400 ms delay makes the first connection attempts hit a closed port.
    val server = lateServer(port, 400)
    val alive = ProcessBuilder("sleep", "30").start()
    val transport = TcpAfterStartupBlueprint(InetSocketAddress("127.0.0.1", port), config).connectTransport(alive)
    assertEquals("hello", transport.greeting())
    assertTrue((transport as DapTransport.Tcp).supportsChildSessions, "siblings reconnect to the same address")
    transport.close()
    alive.destroy()
    server.join()

    val dying = ProcessBuilder("sh", "-c", "exit 3").start()
    val (failure, took) = measureTimedValue {
      // Nothing ever listens on this fresh port, so only the process exiting can end the attempt
      // before the timeout.
      assertThrows<IOException> { runBlocking { TcpAfterStartupBlueprint(InetSocketAddress("127.0.0.1", freePort()), config).connectTransport(dying) } }
    }
    assertTrue(took < 5.seconds, "took $took")
    assertTrue(failure.message!!.contains("exit=3"), failure.message)
  }

  @Test
  fun `the endpoint is taken from the adapter's announcement, a wildcard address meaning the fallback host`() = runBlocking {
    val port = freePort()
    val server = lateServer(port, 0)
    // The dollar signs are escaped, so the template holds the literal placeholders for address and
    // port at the spots where the announcement carries them.
    val blueprint = TcpFromServerOutputBlueprint("Listening for: connection://[\${address}]:\${port}", config = config)
    val adapter = ProcessBuilder("sleep", "30").start()
    // Lines arrive after connectTransport has started waiting: the first does not match, the
    // second carries the wildcard address, and the third names a port nothing listens on, so the
    // greeting shows the second one was used.
    thread {
      Thread.sleep(200)
      blueprint.offerOutputLine("starting up")
      blueprint.offerOutputLine("Listening for: connection://[0.0.0.0]:$port")
      blueprint.offerOutputLine("Listening for: connection://[10.9.9.9]:1")
    }
    assertEquals("hello", blueprint.connectTransport(adapter).greeting())
    adapter.destroy()
    server.join()
    // A template without a port placeholder is rejected as soon as the blueprint is built.
    assertThrows<IllegalArgumentException> { TcpFromServerOutputBlueprint("no port here") }
    Unit
  }

  @Test
  fun `the listener accepts the adapter that dials back, and reports one that exits first`() = runBlocking {
    val blueprint = TcpListenForAdapterBlueprint(config)
    // blueprint.port is read before connectTransport runs, so the listening socket exists already
    // when the client dials.
    val client = thread { Socket("127.0.0.1", blueprint.port).use { it.getOutputStream().write("hello\n".toByteArray()) } }
    val adapter = ProcessBuilder("sleep", "30").start()
    assertEquals("hello", blueprint.connectTransport(adapter).greeting())
    adapter.destroy()
    client.join()

    val exiting = ProcessBuilder("sh", "-c", "exit 1").start()
    val (failure, took) = measureTimedValue {
      assertThrows<IOException> { runBlocking { TcpListenForAdapterBlueprint(config).connectTransport(exiting) } }
    }
    assertTrue(took < 5.seconds, "took $took")
    assertTrue(failure.message!!.contains("exit=1"), failure.message)
  }
}
