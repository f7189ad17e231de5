/*
 * Drives DapClient over a real loopback TCP connection whose far end, adapter, is scripted by the
 * test: send writes the adapter's frames, and a daemon thread decodes whatever the client writes
 * into fromClient, read with next. Tests cover event delivery and stream end, reverse requests
 * routed to handlers, the wire log of framed messages both ways, and failures after the adapter
 * disconnects. Each test calls connect before any traffic, and close disposes the client and the
 * server socket afterwards.
 */
package com.android.altlang.dap.core.client

import com.android.altlang.dap.core.reverse.DapRunInTerminalHandler
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The client against a scripted adapter on a loopback socket: events, reverse requests, wire log, disconnection. */
class DapClientTest {
  private val server = ServerSocket(0)
  /**
   * The connection completes through the listen backlog, so accept on the next line returns
   * without a second thread.
   */
  private val socket = Socket("127.0.0.1", server.localPort)
  private val adapter = server.accept()
  private val client = DapClient(DapTransport.Tcp(socket)) { emptyList() }
  private val fromClient = LinkedBlockingQueue<JsonObject>()

  init {
    thread(isDaemon = true) {
      // Frames up to one mebibyte; each decoded body is parsed and queued for next.
      val decoder = DapFramedMessageDecoder(1 shl 20) { fromClient.put(JsonParser.parseString(it).asJsonObject) }
      val buffer = ByteArray(4096)
      while (true) {
        // A read error, as when the socket is closed, is treated as end of stream and stops the
        // thread.
        val n = runCatching { adapter.getInputStream().read(buffer) }.getOrDefault(-1)
        if (n < 0) break
        decoder.accept(buffer, 0, n)
      }
    }
  }

  @AfterEach
  fun close() {
    client.dispose()
    server.close()
  }

  /**
   * Content-Length counts the UTF-8 bytes of the body, not its characters.
   */
  private fun frame(json: String): ByteArray = json.toByteArray().let { "Content-Length: ${it.size}\r\n\r\n".toByteArray() + it }

  /**
   * Flushes after each piece so the pieces leave as separate writes.
   */
  private fun send(vararg bytes: ByteArray) = bytes.forEach { adapter.getOutputStream().write(it); adapter.getOutputStream().flush() }

  /**
   * Throws if the client writes nothing within ten seconds, as poll then gives null.
   */
  private fun next(): JsonObject = fromClient.poll(10, TimeUnit.SECONDS)!!

  @Test
  fun `events arrive as DapEvents with their bodies, and the stream ends with the connection`() = runBlocking {
    client.connect()
    // Collection runs alongside the sends, and the list is only complete when the events flow
    // ends, which closing the adapter's socket brings about.
    val events = async { client.events.toList() }
    send(
      frame("""{"seq":1,"type":"event","event":"initialized"}"""),
      frame("""{"seq":2,"type":"event","event":"output","body":{"category":"stdout","output":"hi\n"}}"""),
      frame("""{"seq":3,"type":"event","event":"stopped","body":{"reason":"breakpoint","threadId":4}}"""),
      frame("""{"seq":4,"type":"event","event":"exited","body":{"exitCode":3}}"""),
      frame("""{"seq":5,"type":"event","event":"terminated"}"""),
    )
    // Waits for the initialized event before the socket is closed.
    client.awaitInitialized()
    adapter.close()
    val received = withTimeout(10_000) { events.await() }
    assertEquals(DapEvent.Initialized, received[0])
    assertEquals("hi\n", (received[1] as DapEvent.Output).payload.output)
    assertEquals(4, (received[2] as DapEvent.Stopped).payload.threadId)
    assertEquals(3, (received[3] as DapEvent.Exited).payload.exitCode)
    // terminated without a body gives Terminated(null).
    assertEquals(DapEvent.Terminated(null), received[4])
  }

  @Test
  fun `reverse requests go to the handlers, and are refused without one`() = runBlocking {
    val started = mutableListOf<Any?>()
    // The handler sets processId to the argument count, 2 for a and b, so the response shows it
    // ran.
    client.runInTerminalHandler = object : DapRunInTerminalHandler {
      override suspend fun handle(args: RunInTerminalRequestArguments) =
        RunInTerminalResponse().apply { processId = args.args.size }
    }
    client.connect()
    send(frame("""{"seq":1,"type":"request","command":"runInTerminal","arguments":{"cwd":"/","args":["a","b"]}}"""))
    val answer = next()
    assertEquals(true, answer["success"].asBoolean)
    assertEquals(2, answer["body"].asJsonObject["processId"].asInt)

    send(frame("""{"seq":2,"type":"request","command":"startDebugging","arguments":{"request":"attach","configuration":{"pid":9}}}"""))
    // No startDebugging handler is set yet, so the request is answered with success false.
    assertFalse(next()["success"].asBoolean)

    client.startDebuggingHandler = { args: StartDebuggingRequestArguments -> started += args.configuration["pid"] }
    send(frame("""{"seq":3,"type":"request","command":"startDebugging","arguments":{"request":"attach","configuration":{"pid":9}}}"""))
    assertTrue(next()["success"].asBoolean)
    // Gson turns the JSON number 9 into the double 9.0.
    assertEquals(listOf(9.0), started)
  }

  @Test
  fun `the wire log holds each framed message once, in and out, with its time, also when split across reads`() = runBlocking {
    // Started undispatched so the collector subscribes before connect and misses nothing; take(3)
    // ends it after the request, the response and the event.
    val log = async(start = CoroutineStart.UNDISPATCHED) { client.wireMessages.take(3).toList() }
    val before = System.currentTimeMillis()
    client.connect()
    // Runs on the IO dispatcher so the waiting request does not hold the runBlocking thread that
    // sends the reply.
    val trace = async(Dispatchers.IO) { client.stackTrace(StackTraceArguments().apply { threadId = 1 }) }
    val request = next()
    val response = frame("""{"seq":7,"type":"response","request_seq":${request["seq"]},"command":"stackTrace","success":true,"body":{"stackFrames":[],"totalFrames":0}}""")
    val event = frame("""{"seq":8,"type":"event","event":"initialized"}""")
    val bytes = response + event
    // Cuts: bytes 0 to 9 stop inside the Content-Length header, 10 to 40 cross into the first
    // body, then everything but the last two bytes, then those two; the 50 ms pauses keep the
    // pieces in separate reads.
    for (cut in listOf(0..9, 10..40, 41..bytes.size - 3, bytes.size - 2 until bytes.size)) {
      send(bytes.sliceArray(cut))
      Thread.sleep(50)
    }
    assertEquals(0, trace.await().totalFrames)
    val messages = withTimeout(10_000) { log.await() }
    // The outgoing request comes first, then the response and the event in arrival order, each
    // logged once despite the splits.
    assertEquals(listOf(DapWireDirection.OUTGOING, DapWireDirection.INCOMING, DapWireDirection.INCOMING), messages.map { it.direction })
    assertEquals("stackTrace", JsonParser.parseString(messages[0].rawJson).asJsonObject["command"].asString)
    // rawJson holds the body alone, without the framing header.
    assertEquals(String(event).substringAfter("\r\n\r\n"), messages[2].rawJson)
    // Timestamps are wall-clock milliseconds, taken no earlier than before.
    assertTrue(messages.all { it.timestampMillis >= before })
  }

  @Test
  fun `when the adapter dies a waiting request ends as a disconnection, and later ones fail at once`(): Unit = runBlocking {
    client.connect()
    // The failure is kept as a value so it can be examined once the adapter has closed.
    val trace = async(Dispatchers.IO) { runCatching { client.stackTrace(StackTraceArguments().apply { threadId = 1 }) }.exceptionOrNull() }
    // Waiting for the request ensures it is in flight when the adapter goes away.
    next()
    adapter.close()
    val failure = withTimeout(10_000) { trace.await() }!!
    assertTrue(DapErrors.isDisconnection(failure), failure.toString())
    assertEquals("The debug adapter is disconnected", DapErrors.toUserMessage(failure))
    // After the disconnection, requests and awaitInitialized throw at once instead of waiting.
    assertThrows<DapDisconnectedException> { client.configurationDone() }
    assertThrows<DapDisconnectedException> { client.awaitInitialized() }
  }
}
