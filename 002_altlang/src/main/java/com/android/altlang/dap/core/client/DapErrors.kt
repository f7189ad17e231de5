package com.android.altlang.dap.core.client

import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * The connection to the debug adapter is gone: the adapter closed it or died, or the client was
 * disposed. Requests still waiting for an answer end with it.
 */
class DapDisconnectedException(message: String, cause: Throwable? = null) : IOException(message, cause)

/** Tells a lost connection from other failures, and turns failures into text for the user. */
object DapErrors {
  private val CLOSED_MESSAGES = listOf(
    "stream closed", "pipe closed", "socket closed", "broken pipe", "connection reset", "connection abort",
  )

  /**
   * Whether [t], or a cause of it, says the connection to the adapter is gone: end of stream, a
   * closed stream, pipe, socket or channel, a reset or broken connection (also inside lsp4j's
   * `JsonRpcException`), or [DapDisconnectedException].
   */
  fun isDisconnection(t: Throwable): Boolean = causes(t).any { cause ->
    when (cause) {
      is DapDisconnectedException, is EOFException, is ClosedChannelException -> true
      is IOException -> CLOSED_MESSAGES.any { cause.message.orEmpty().lowercase().contains(it) }
      else -> false
    }
  }

  /**
   * One line for the user: the adapter's own error text for a failed request, a fixed text for a
   * lost connection or a timeout, else the failure's message (or its class name).
   */
  fun toUserMessage(t: Throwable): String {
    var root = t
    while ((root is CompletionException || root is ExecutionException) && root.cause != null) root = root.cause!!
    return when {
      root is ResponseErrorException -> root.responseError.message ?: "The debug adapter reported an error"
      isDisconnection(root) -> "The debug adapter is disconnected"
      root is TimeoutCancellationException || root is TimeoutException -> "The debug adapter did not answer in time"
      else -> root.message ?: root.javaClass.simpleName
    }
  }

  private fun causes(t: Throwable): Sequence<Throwable> {
    val seen = mutableSetOf<Throwable>()
    return generateSequence(t) { it.cause }.takeWhile { seen.add(it) }
  }
}
