/*
 * Runs a C program under the bundled lldb-dap adapter beside a JDWP-enabled JVM and checks how
 * JdwpHybridCoordinator pairs the native and Java debug sessions. The adapter, the program and the
 * extensions that bind the C profile to the adapter are set up once per class in a shared folder.
 * Each test opens a project and starts a DebuggeeJvm. hybrid then starts a DAP session whose
 * onSessionLive callback runs the coordinator and passes its success or failure through a future.
 * The test thread waits on that future, so assertions see coordination finished. Afterwards every
 * remaining debug session is stopped and the JVM is killed.
 */
package com.android.altlang.dap.jdwp

import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.run.BundledLldb
import com.android.altlang.dap.core.run.DapRegistry
import com.android.altlang.dap.core.session.DapSessionSpec
import com.android.altlang.dap.core.session.DapSessions
import com.intellij.debugger.engine.JavaDebugProcess
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.execution.ExecutionException
import com.intellij.ide.plugins.PluginLoader
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Couples native sessions of a C program (DAP sessions through the bundled lldb-dap) with Java sessions of a real JVM,
 * in the native session's live hook as a run configuration would.
 */
class JdwpHybridCoordinatorTest {
  companion object {
    @TempDir
    @JvmStatic
    lateinit var shared: Path
    lateinit var program: Path

    @BeforeAll
    @JvmStatic
    fun lldb() {
      val lldb = BundledLldb(shared.resolve("plugins")).also { it.installAdapter() }
      // The C program sleeps 60 seconds, so the native session stays alive for the whole of a
      // test.
      program = lldb.program(shared, "#include <unistd.h>\nint main(void) { sleep(60); return 0; }\n")
      val plugin = PluginLoader.plugins.last()
      // Registered under the last loaded plugin, so DapRegistry can find the C profile that
      // hybrid's spec names.
      PluginLoader.area.registerExtension("com.android.altlang.dap.languageProfile",
        ExtensionsAreaImpl.Declaration(plugin, mapOf("implementation" to BundledLldb.CProfile::class.java.name)))
      // Binds adapter id lldb-builtin to language c, which matches the descriptor and languageId
      // used in hybrid.
      PluginLoader.area.registerExtension("com.android.altlang.dap.adapterBinding",
        ExtensionsAreaImpl.Declaration(plugin, mapOf("adapterId" to "lldb-builtin", "languageIds" to "c")))
    }
  }

  @TempDir
  lateinit var temp: Path

  private lateinit var project: Project
  private lateinit var jvm: DebuggeeJvm
  /**
   * Every value onJavaSessionChanged reported, in order; nulls are kept, and the first test
   * filters them out before comparing.
   */
  private val changes = mutableListOf<XDebugSession?>()

  @BeforeEach
  fun start() {
    project = ProjectManager.getInstance().loadAndOpenProject(temp.toString())
    jvm = DebuggeeJvm(temp)
  }

  @AfterEach
  fun end() {
    // Stops native and Java sessions alike, so a failing test leaves nothing running for the next
    // one.
    XDebuggerManager.getInstance(project).debugSessions.forEach { it.stop() }
    jvm.close()
  }

  /** A connector that records the Java session it made, running [beforeConnect] first. */
  private class Recording(port: Int, val beforeConnect: () -> Unit = {}) : JdwpTargetConnector {
    private val target = HostJdwpTarget(port = port)
    var session: DebuggerSession? = null
    override val displayName get() = target.displayName

    override suspend fun connectJavaDebugger(project: Project, parentDisposable: Disposable): DebuggerSession {
      // Runs before the real connect, so a test can change state, such as stopping the native
      // session, while the coordinator is connecting.
      beforeConnect()
      return target.connectJavaDebugger(project, parentDisposable).also { session = it }
    }
  }

  /** Starts a native session named [name] whose live hook coordinates it with [connector]; returns it once that returned. */
  private fun hybrid(connector: JdwpTargetConnector, showTab: Boolean, name: String = "app-dap"): XDebugSessionImpl {
    // Carries the callback's outcome as a Result, so getOrThrow rethrows a coordinator exception
    // on the test thread.
    val coordinated = CompletableFuture<Result<Unit>>()
    val spec = DapSessionSpec(
      descriptor = DapRegistry.instance.adapterDescriptor("lldb-builtin"),
      profile = BundledLldb.CProfile,
      args = mapOf("program" to program.toString()),
      target = DapRequestTarget.Launch(shared.toString(), isPrebuiltExecutable = true, languageId = "c"),
      sessionName = name,
      onSessionLive = { session ->
        coordinated.complete(runCatching {
          JdwpHybridCoordinator.coordinateHybridSession(project, session, connector, showTab, onJavaSessionChanged = { changes += it })
        })
      },
    )
    // The cast gives access to waitForStop, which the tests use.
    val native = runBlocking { DapSessions.start(project, spec) } as XDebugSessionImpl
    // If the live hook never completed the future, this throws a timeout after 60 seconds.
    coordinated.get(60, TimeUnit.SECONDS).getOrThrow()
    return native
  }

  private fun javaTabs() = XDebuggerManager.getInstance(project).debugSessions.filter { it.debugProcess is JavaDebugProcess }

  @Test
  fun `the Java tab session is named after the native one and stopping either stops the other`() {
    // Both passes use the same JVM: the first stops the native side and the second stops the Java
    // side.
    for (stopNative in listOf(true, false)) {
      // The first pass's detach makes the agent print a second Listening banner, and the new
      // connect must wait for it.
      if (!stopNative) jvm.awaitListening()
      val connector = Recording(jvm.port)
      val native = hybrid(connector, showTab = true)
      val java = javaTabs().single()
      // From the native name app-dap, as formatJdwpSessionName maps it.
      assertEquals("app-jdwp", java.sessionName)
      // Exactly one non-null session was reported, and it is the tab itself.
      assertEquals(listOf(java), changes.filterNotNull())
      val process = connector.session!!.process
      assertTrue(process.isAttached)
      if (stopNative) native.stop() else java.stop()
      // Stopping either side must stop the other within 10 seconds.
      assertTrue(native.waitForStop(10_000) && java.isStopped)
      assertTrue(process.waitFor(5_000))
      assertTrue(jvm.process.isAlive)
      // Cleared so that the second pass compares only its own changes.
      changes.clear()
    }
  }

  @Test
  fun `headless, the JVM is resumed and the Java side detached while the native session runs on`() {
    // A separate JVM, held before main, next to the per-test one.
    DebuggeeJvm(temp, suspend = true).use { suspended ->
      val connector = Recording(suspended.port)
      // With showTab false, no Java tab may appear.
      val native = hybrid(connector, showTab = false, name = "app")
      assertEquals(emptyList<XDebugSession>(), javaTabs())
      // main runs is printed only after the JVM is resumed, so this proves the coordinator resumed
      // it.
      suspended.await("main runs")
      val process = connector.session!!.process
      assertTrue(process.waitFor(5_000))
      assertTrue(process.processHandler.isProcessTerminated)
      // The native session keeps running after the Java side has gone.
      assertFalse(native.isStopped)
      assertTrue(suspended.process.isAlive)
    }
  }

  @Test
  fun `a failed attach notifies and stops the native session`() {
    val port = ServerSocket(0).use { it.localPort }
    // The refused attach surfaces here as the ExecutionException that getOrThrow rethrows.
    assertThrows<ExecutionException> { hybrid(HostJdwpTarget(port = port), showTab = true) }
    // The native session must be gone as well.
    assertTrue(XDebuggerManager.getInstance(project).debugSessions.isEmpty())
    val shown = NotificationsManager.getNotificationsManager().shown.single { it.groupId == "DAP Hybrid Debugger" }
    assertEquals("Hybrid debugging failed", shown.title)
    assertTrue(shown.content.startsWith("Could not attach Java debugger to localhost:$port: "), shown.content)
  }

  @Test
  fun `a native session stopped while connecting gets its Java side detached, with no tab`() {
    // The only session at this point is the native one, so it is stopped in the middle of
    // connecting.
    val connector = Recording(jvm.port) { XDebuggerManager.getInstance(project).debugSessions.single().stop() }
    val native = hybrid(connector, showTab = true)
    assertTrue(native.isStopped)
    // The Java connection still completes, and is then detached.
    assertTrue(connector.session!!.process.waitFor(5_000))
    assertEquals(emptyList<XDebugSession>(), javaTabs())
  }

  @Test
  fun `formatJdwpSessionName replaces only a trailing -dap`() {
    assertEquals("app-jdwp", JdwpHybridCoordinator.formatJdwpSessionName("app-dap"))
    // A -dap that is not at the end stays, and -jdwp is appended.
    assertEquals("app-dap-x-jdwp", JdwpHybridCoordinator.formatJdwpSessionName("app-dap-x"))
  }
}
