package com.android.altlang.dap.core.client

import java.io.ByteArrayOutputStream

/**
 * Incremental decoder of the DAP base protocol: a header block (`Content-Length: N`, other fields
 * ignored) ended by an empty line, then N bytes of UTF-8 JSON.
 *
 * Bytes may arrive in any split; [onMessage] runs synchronously, once per complete frame, on the
 * thread that fed its last byte. A frame whose body exceeds [maxFrameBytes] is skipped without
 * being buffered. A header block without a valid length is dropped and decoding resumes at the next
 * header, so a stream with garbage in it resynchronises. Decoding itself never throws.
 */
class DapFramedMessageDecoder(
  private val maxFrameBytes: Int,
  private val onMessage: (String) -> Unit,
) {
  private val header = ByteArrayOutputStream()
  private val body = ByteArrayOutputStream()

  /** Body bytes still expected (or still to skip, when [skipping]); -1 while reading a header. */
  private var remaining = -1
  private var skipping = false

  /** The last four header bytes, to spot the blank line that ends a header block. */
  private var lastFour = 0

  fun accept(b: Int) {
    val byte = b and 0xFF
    if (remaining < 0) {
      acceptHeaderByte(byte)
    } else {
      if (!skipping) body.write(byte)
      remaining--
      if (remaining == 0) endFrame()
    }
  }

  fun accept(b: ByteArray, off: Int, len: Int) {
    var i = off
    val end = off + len
    while (i < end) {
      if (remaining > 0) {
        // Bodies are taken in bulk: as many bytes as this frame still needs.
        val n = minOf(remaining, end - i)
        if (!skipping) body.write(b, i, n)
        remaining -= n
        i += n
        if (remaining == 0) endFrame()
      } else {
        accept(b[i].toInt())
        i++
      }
    }
  }

  private fun acceptHeaderByte(byte: Int) {
    header.write(byte)
    lastFour = (lastFour shl 8) or byte
    val size = header.size()
    if (size > MAX_HEADER_BYTES) {
      // No end of headers in sight: keep only a tail that may hold the start of the next header.
      val tail = header.toByteArray().copyOfRange(size - HEADER_TAIL_BYTES, size)
      header.reset()
      header.write(tail)
      return
    }
    if (lastFour != BLANK_LINE) return
    val length = contentLength(header.toString(Charsets.US_ASCII))
    header.reset()
    lastFour = 0
    // A header block without a usable length is dropped; the bytes after it are read as headers.
    if (length == null) return
    skipping = length > maxFrameBytes
    remaining = length
    if (length == 0) endFrame()
  }

  private fun endFrame() {
    val text = if (skipping) null else body.toString(Charsets.UTF_8)
    body.reset()
    remaining = -1
    skipping = false
    if (text != null) onMessage(text)
  }

  private companion object {
    const val MAX_HEADER_BYTES = 8192
    const val HEADER_TAIL_BYTES = 64
    /** `\r\n\r\n` as four bytes. */
    const val BLANK_LINE = 0x0D0A0D0A
    val CONTENT_LENGTH = Regex("""Content-Length:[ \t]*(\d{1,10})[ \t]*$""", RegexOption.IGNORE_CASE)

    /** The last valid `Content-Length` of a header block, also when garbage precedes it on its line. */
    fun contentLength(headerBlock: String): Int? =
      headerBlock.split("\r\n").mapNotNull { line ->
        CONTENT_LENGTH.find(line)?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it <= Int.MAX_VALUE }?.toInt()
      }.lastOrNull()
  }
}
