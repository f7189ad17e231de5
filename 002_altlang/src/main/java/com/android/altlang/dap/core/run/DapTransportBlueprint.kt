package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.client.DapTransport
import java.io.IOException

/**
 * Strategy for connecting to the DAP server after the process has been started.
 *
 * DAP servers can use several transports: they may communicate over stdin/stdout,
 * expose a TCP/domain socket, or — for reverse-connect setups — they wait until
 * a debugger-side server accepts their connection. Implementations encapsulate
 * that logic.
 */
interface DapTransportBlueprint {
  /**
   * Connects to the DAP server using [process]. For transports that do not need a process (e.g.
   * reverse TCP server), it may ignore the argument.
   */
  @Throws(IOException::class)
  suspend fun connectTransport(process: Process?): DapTransport?

  /**
   * Called when a new line of output is obtained.
   * @param line Incoming output line
   */
  fun offerOutputLine(line: String) {}

  /** Optionally release transport resources. */
  fun close() {}

  /**
   * When true, the adapter speaks DAP over the child process **stdout** and the launcher must not
   * feed that pipe into the generic [DapServerProcessHandler] console.
   */
  val ownsStdoutChannel: Boolean
    get() = false
}
