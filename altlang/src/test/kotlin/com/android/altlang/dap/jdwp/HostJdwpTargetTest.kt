/*
 * Starts a real JVM with the JDWP socket agent and checks how HostJdwpTarget connects, attaches,
 * detaches and fails against it. DebuggeeJvm writes a one-class Java source and runs it with the
 * current JDK's java in source-file mode. A daemon thread collects the merged output lines, and
 * await polls them, so tests wait on the agent's banners rather than on fixed sleeps. Sessions
 * hang off a checked disposable that is disposed after each test.
 */
package com.android.altlang.dap.jdwp

import com.android.altlang.openProject
import com.android.altlang.write
import com.intellij.execution.ExecutionException
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A JVM started with the JDWP agent listening on [port], running (or, with [suspend], waiting to be resumed) until it is closed. */
class DebuggeeJvm(folder: Path, suspend: Boolean = false) : AutoCloseable {
  /**
   * Binding port 0 lets the OS pick a free port; the socket is closed at once so that the agent
   * can listen on that number.
   */
  val port = ServerSocket(0).use { it.localPort }
  val process: Process
  /**
   * The reader thread appends here while await counts from the test thread; a copy-on-write list
   * lets count iterate a stable snapshot.
   */
  private val lines = CopyOnWriteArrayList<String>()
  /**
   * Old banners stay in lines, so each awaitListening asks for one more than the last: 1 after the
   * constructor, 2 once the first debugger has left.
   */
  private var banners = 0

  init {
    val source = write(folder.resolve("Debuggee.java"),
      "class Debuggee { public static void main(String[] a) throws Exception { System.out.println(\"main runs\"); Thread.sleep(60_000); } }\n")
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val agent = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=${if (suspend) "y" else "n"},address=$port"
    process = ProcessBuilder(java, agent, source.toString()).redirectErrorStream(true).start()
    thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
    // The constructor returns only once the agent listens, so a test may connect right away.
    awaitListening()
  }

  /** Waits for the agent's next "Listening" banner, which it prints again each time a debugger has left. */
  fun awaitListening() = await("Listening for transport dt_socket", ++banners)

  /** Waits until [count] lines of the JVM's output (the agent's and the program's, in either order) start with [prefix]. */
  fun await(prefix: String, count: Int = 1) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
    // Uses startsWith because the banner continues with the address after the prefix.
    while (lines.count { it.startsWith(prefix) } < count) {
      // After 20 seconds this fails, with every line seen so far in the message.
      check(System.nanoTime() < deadline) { "no line starting with $prefix in $lines" }
      Thread.sleep(50)
    }
  }

  override fun close() {
    // Kills the JVM even while a debugger holds it suspended, then waits up to 10 seconds for it
    // to exit.
    process.destroyForcibly().waitFor(10, TimeUnit.SECONDS)
  }
}

class HostJdwpTargetTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var project: Project
  private val disposable = Disposer.newCheckedDisposable("test")

  @BeforeEach
  fun load() {
    project = openProject(temp)
  }

  @AfterEach
  fun dispose() = Disposer.dispose(disposable)

  @Test
  fun `the session comes back connected after the JDWP handshake, attaches when started and detaches leaving the JVM running`() {
    DebuggeeJvm(temp).use { jvm ->
      val session = runBlocking { HostJdwpTarget(port = jvm.port).connectJavaDebugger(project, disposable) }
      val process = session.process
      assertEquals("Host JVM Debugger (localhost:${jvm.port})", session.sessionName)
      assertFalse(process.isDetached)
      process.processHandler.startNotify()
      // Attaching happens after startNotify returns, so this polls at most 50 times at 100 ms,
      // about 5 seconds.
      repeat(50) { if (!process.isAttached) Thread.sleep(100) }
      assertTrue(process.isAttached)
      process.processHandler.detachProcess()
      assertTrue(process.waitFor(5_000))
      assertTrue(process.processHandler.isProcessTerminated)
      // Detaching ends the debug process but leaves the debuggee running.
      assertTrue(jvm.process.isAlive)
    }
  }

  @Test
  fun `a port with nothing listening fails`() {
    // The port was just freed, so the connection is refused; the error must name localhost and the
    // port.
    val port = ServerSocket(0).use { it.localPort }
    val e = assertThrows<ExecutionException> { runBlocking { HostJdwpTarget(port = port).connectJavaDebugger(project, disposable) } }
    assertTrue(e.message!!.contains("localhost:$port"), e.message)
  }

  @Test
  fun `a listener that never answers the handshake gives no session`() {
    // A bare ServerSocket accepts the connection but never answers the JDWP handshake, so the
    // connect stays pending until the 2 second timeout cancels it.
    ServerSocket(0).use { server ->
      val session = runBlocking { withTimeoutOrNull(2_000) { HostJdwpTarget(port = server.localPort).connectJavaDebugger(project, disposable) } }
      assertNull(session)
    }
  }
}
