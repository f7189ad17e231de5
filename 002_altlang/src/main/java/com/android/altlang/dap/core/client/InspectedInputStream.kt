/*
 * Passes bytes from the upstream stream through unchanged, feeding each byte read into a
 * framed-message decoder that calls back once per complete message. A disconnection error, or any
 * IOException once closed, becomes end of stream and marks the wrapper closed, so later reads
 * return -1 without touching upstream.
 */
package com.android.altlang.dap.core.client

import java.io.IOException
import java.io.InputStream

/**
 * Transparent input-stream wrapper that reports every complete framed DAP message.
 *
 * Emission happens synchronously on whichever thread is blocked in `read()`.
 */
class InspectedInputStream(
  private val upstream: InputStream,
  onMessage: (String) -> Unit,
) : InputStream() {
  private val decoder =
    DapFramedMessageDecoder(
      // 64 MiB frame limit
      maxFrameBytes = 67_108_864,
      onMessage = onMessage,
    )

  @Volatile private var closed = false

  override fun read(): Int {
    if (closed) return -1
    return try {
      val value = upstream.read()
      // The -1 end marker is not data, so it never reaches the decoder.
      if (value != -1) decoder.accept(value)
      value
    } catch (throwable: IOException) {
      if (closed || DapErrors.isDisconnection(throwable)) {
        closed = true
        -1
      } else {
        throw throwable
      }
    }
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (closed) return -1
    return try {
      val count = upstream.read(b, off, len)
      // Only the bytes actually read are decoded: reading 5 bytes at off 10 feeds b[10..14], and 0
      // or -1 feeds nothing.
      if (count > 0) decoder.accept(b, off, count)
      count
    } catch (throwable: IOException) {
      if (closed || DapErrors.isDisconnection(throwable)) {
        closed = true
        -1
      } else {
        throw throwable
      }
    }
  }

  override fun available(): Int =
    if (closed) {
      0
    } else {
      // A failing upstream reports 0 bytes rather than throwing.
      runCatching { upstream.available() }.getOrDefault(0)
    }

  override fun close() {
    closed = true
    runCatching { upstream.close() }
  }
}
