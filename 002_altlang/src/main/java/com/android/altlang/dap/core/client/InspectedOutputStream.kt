package com.android.altlang.dap.core.client

import java.io.IOException
import java.io.OutputStream

/**
 * Transparent output-stream wrapper that reports every complete framed DAP message
 * and absorbs the I/O failures caused by sending after the peer vanished.
 *
 * Only [IOException]s are handled; other callback failures propagate to the caller.
 */
class InspectedOutputStream(
  private val downstream: OutputStream,
  onMessage: (String) -> Unit,
) : OutputStream() {
  private val decoder =
    DapFramedMessageDecoder(
      // 64 MiB frame limit
      maxFrameBytes = 67_108_864,
      onMessage = onMessage,
    )

  @Volatile private var closed = false

  override fun write(b: Int) {
    guarded {
      // The decoder sees bytes before the downstream write, so a message is reported even if that
      // write then fails.
      decoder.accept(b)
      downstream.write(b)
    }
  }

  override fun write(b: ByteArray, off: Int, len: Int) {
    guarded {
      decoder.accept(b, off, len)
      downstream.write(b, off, len)
    }
  }

  override fun flush() {
    guarded { downstream.flush() }
  }

  override fun close() {
    closed = true
    runCatching { downstream.close() }
  }

  private inline fun guarded(block: () -> Unit) {
    // After close or a disconnection, writes and flushes are silently dropped.
    if (closed) return
    try {
      block()
    } catch (throwable: IOException) {
      // Disconnection errors latch closed and are swallowed; other IOExceptions are rethrown.
      if (closed || DapErrors.isDisconnection(throwable)) {
        closed = true
      } else {
        throw throwable
      }
    }
  }
}
