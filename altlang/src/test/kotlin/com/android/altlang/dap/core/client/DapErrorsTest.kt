/*
 * Checks DapErrors: isDisconnection searches an exception and its causes for end of stream, a
 * closed channel, a socket reset, closed or broken stream messages or DapDisconnectedException,
 * and toUserMessage looks through wrappers to give the adapter's error text, a fixed text for
 * disconnection or timeout, or else the message or simple class name.
 */
package com.android.altlang.dap.core.client

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import org.eclipse.lsp4j.jsonrpc.JsonRpcException
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DapErrorsTest {
  /**
   * An adapter error response, whose message is shown to the user and which is not a
   * disconnection.
   */
  private val adapterError = ResponseErrorException(ResponseError(1, "could not find 'x'", null))

  @Test
  fun `a lost connection is recognised through the cause chain, other failures are not`() {
    listOf(
      EOFException(),
      ClosedChannelException(),
      JsonRpcException(SocketException("Connection reset")),
      IOException("Stream closed"),
      IllegalStateException("wrapped", IOException("Broken pipe (Write failed)")),
      DapDisconnectedException("The DAP client was disposed"),
    ).forEach { assertTrue(DapErrors.isDisconnection(it), it.toString()) }
    // A plain IOException counts by its message: No such file is not a disconnection, while Stream
    // closed is.
    listOf(IOException("No such file"), adapterError, IllegalStateException())
      .forEach { assertFalse(DapErrors.isDisconnection(it), it.toString()) }
  }

  @Test
  fun `user messages give the adapter's text, fixed texts for disconnection and timeout, else the message or class`() {
    // CompletionException and ExecutionException wrappers are looked through.
    assertEquals("could not find 'x'", DapErrors.toUserMessage(CompletionException(adapterError)))
    assertEquals("The debug adapter is disconnected", DapErrors.toUserMessage(ExecutionException(EOFException())))
    assertEquals("The debug adapter did not answer in time", DapErrors.toUserMessage(TimeoutException()))
    assertEquals("bad frame", DapErrors.toUserMessage(IllegalArgumentException("bad frame")))
    // Without a message, the simple class name of the unwrapped cause is used.
    assertEquals("IllegalStateException", DapErrors.toUserMessage(CompletionException(IllegalStateException())))
  }
}
