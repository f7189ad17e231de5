/*
 * Feeds DapFramedMessageDecoder bytes one at a time, whole and split, under a 16-byte frame cap,
 * and checks that bodies come out in order, that oversized frames are skipped, and that garbage is
 * dropped until a header parses again.
 */
package com.android.altlang.dap.core.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The base-protocol framing the wire log rests on. */
class DapFramedMessageDecoderTest {
  private val messages = mutableListOf<String>()
  /**
   * The 16-byte cap admits the 10- and 8-byte bodies and rejects the 20-byte one.
   */
  private val decoder = DapFramedMessageDecoder(maxFrameBytes = 16) { messages += it }

  private fun frame(body: String, header: String = "Content-Length: ${body.toByteArray().size}") =
    "$header\r\n\r\n$body".toByteArray()

  @Test
  fun `frames split anywhere, also inside the header, and several frames in one read are decoded in order`() {
    // The header name is matched without regard to case and other headers are ignored; é takes two
    // bytes, so the first body is 10 bytes in 9 characters, and the empty body gives an empty
    // message.
    val bytes = frame("{\"a\":\"é\"}", "Content-Type: x\r\ncontent-length: 10") + frame("{}") + frame("")
    // The same bytes go in three times, byte by byte, whole, and split after seven bytes inside
    // the header, so each message appears three times.
    bytes.forEach { decoder.accept(it.toInt()) }
    decoder.accept(bytes, 0, bytes.size)
    decoder.accept(bytes, 0, 7)
    decoder.accept(bytes, 7, bytes.size - 7)
    assertEquals(List(3) { listOf("{\"a\":\"é\"}", "{}", "") }.flatten(), messages)
  }

  @Test
  fun `an oversized frame is skipped and the next one is decoded`() {
    val bytes = frame("{\"big\":\"0123456789\"}") + frame("{\"ok\":1}")
    decoder.accept(bytes, 0, bytes.size)
    assertEquals(listOf("{\"ok\":1}"), messages)
  }

  @Test
  fun `malformed headers are dropped and decoding resynchronises at the next header`() {
    val bytes = "garbage\r\n\r\n".toByteArray() + frame("{}", "Content-Length: x") +
      "noise".toByteArray() + frame("{\"n\":1}") + ByteArray(9000) { 'z'.code.toByte() } + frame("[]")
    decoder.accept(bytes, 0, bytes.size)
    assertEquals(listOf("{\"n\":1}", "[]"), messages)
  }
}
