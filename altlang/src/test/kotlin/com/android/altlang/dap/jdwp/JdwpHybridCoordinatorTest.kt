package com.android.altlang.dap.jdwp

import com.android.altlang.openProject
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.execution.ExecutionException
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.openapi.fileTypes.PlainTextFileType
import java.net.ServerSocket
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Couples a native session (any XDebugProcess stands for the DAP one here) with the Java session of a real JVM. */
class JdwpHybridCoordinatorTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var project: Project
  private lateinit var jvm: DebuggeeJvm

  @BeforeEach
  fun start() {
    project = openProject(temp)
    jvm = DebuggeeJvm(temp)
  }

  @AfterEach
  fun end() = jvm.close()

  private fun nativeSession(name: String): XDebugSession =
    XDebuggerManager.getInstance(project).newSessionBuilder(object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess = object : XDebugProcess(session) {
        override fun getEditorsProvider() = object : XDebuggerEditorsProvider() {
          override fun getFileType() = PlainTextFileType.INSTANCE
        }

        override fun stop() {}
      }
    }).sessionName(name).startSession().session

  /** A connector that records the Java session it made. */
  private inner class Recording(port: Int) : JdwpTargetConnector {
    private val target = HostJdwpTarget(port = port)
    var session: DebuggerSession? = null
    override val displayName get() = target.displayName

    override suspend fun connectJavaDebugger(project: Project, parentDisposable: Disposable) =
      target.connectJavaDebugger(project, parentDisposable).also { session = it }
  }

  private fun coordinate(dap: XDebugSession, connector: JdwpTargetConnector, showTab: Boolean): List<XDebugSession?> {
    val changes = mutableListOf<XDebugSession?>()
    runBlocking { JdwpHybridCoordinator.coordinateHybridSession(project, dap, connector, showTab, onJavaSessionChanged = { changes += it }) }
    return changes
  }

  @Test
  fun `the Java tab session is named after the native one and stopping either stops the other`() {
    for (stopNative in listOf(true, false)) {
      if (!stopNative) jvm.awaitListening()
      val dap = nativeSession("app-dap")
      val connector = Recording(jvm.port)
      val java = coordinate(dap, connector, showTab = true).single()!!
      assertEquals("app-jdwp", java.sessionName)
      val process = connector.session!!.process
      assertTrue(process.isAttached)
      if (stopNative) dap.stop() else java.stop()
      assertTrue(dap.isStopped && java.isStopped)
      assertTrue(process.waitFor(5_000))
      assertTrue(jvm.process.isAlive)
    }
  }

  @Test
  fun `headless, the JVM is resumed and the Java side detached while the native session runs on`() {
    val dap = nativeSession("app")
    val connector = Recording(jvm.port)
    assertEquals(emptyList<XDebugSession?>(), coordinate(dap, connector, showTab = false))
    val process = connector.session!!.process
    assertTrue(process.processHandler.isStartNotified)
    assertTrue(process.waitFor(5_000))
    assertTrue(process.processHandler.isProcessTerminated)
    assertFalse(dap.isStopped)
    assertTrue(jvm.process.isAlive)
    // Detached, the JVM takes a debugger again.
    jvm.awaitListening()
    val again = runBlocking { HostJdwpTarget(port = jvm.port).connectJavaDebugger(project) { } }
    assertFalse(again.process.isDetached)
    again.dispose()
  }

  @Test
  fun `a failed attach notifies and stops the native session`() {
    val dap = nativeSession("app-dap")
    val port = ServerSocket(0).use { it.localPort }
    assertThrows<ExecutionException> { coordinate(dap, HostJdwpTarget(port = port), showTab = true) }
    assertTrue(dap.isStopped)
    val shown = NotificationsManager.getNotificationsManager().shown.single { it.groupId == "DAP Hybrid Debugger" }
    assertEquals("Hybrid debugging failed", shown.title)
    assertTrue(shown.content.startsWith("Could not attach Java debugger to localhost:$port: "), shown.content)
  }

  @Test
  fun `a native session stopped while connecting gets its Java side detached`() {
    val dap = nativeSession("app-dap")
    val connector = Recording(jvm.port)
    dap.stop()
    assertEquals(emptyList<XDebugSession?>(), coordinate(dap, connector, showTab = true))
    assertTrue(connector.session!!.process.waitFor(5_000))
    assertNull(XDebuggerManager.getInstance(project).currentSession)
  }

  @Test
  fun `formatJdwpSessionName replaces only a trailing -dap`() {
    assertEquals("app-jdwp", JdwpHybridCoordinator.formatJdwpSessionName("app-dap"))
    assertEquals("app-dap-x-jdwp", JdwpHybridCoordinator.formatJdwpSessionName("app-dap-x"))
  }
}
