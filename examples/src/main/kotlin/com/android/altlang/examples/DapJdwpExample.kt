/*
 * Runs a JVM debugging demonstration in two stages over one shared flow. First, `jdwp` connects
 * the Java debugger through `HostJdwpTarget` several times, and `DebugProcessListener` callbacks
 * release latches that the main thread waits on. Second, `Hybrid` compiles a C program, registers
 * the DAP language plug-in and, for each scenario, starts a native DAP session whose live hook
 * runs `JdwpHybridCoordinator`. Two `CompletableFuture`s carry the Java session and the
 * coordination outcome from that hook back to the blocking main thread. Each connect is preceded
 * by `awaitAgentListening`, because the JVM agent needs a moment before it accepts a new debugger.
 */
package com.android.altlang.examples

import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.run.DapRegistry
import com.android.altlang.dap.core.session.DapSessionSpec
import com.android.altlang.dap.core.session.DapSessions
import com.android.altlang.dap.jdwp.HostJdwpTarget
import com.android.altlang.dap.jdwp.JdwpHybridCoordinator
import com.android.altlang.dap.jdwp.JdwpTargetConnector
import com.android.altlang.examples.other.registerDapLanguagePlugin
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebugProcessListener
import com.intellij.debugger.engine.JavaDebugProcess
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * `jdwp <port> <port with nothing listening> [<program.c>]`: attaches the Java debugger to the JVM listening for
 * JDWP at localhost:<port>, starts the session (the JVM is resumed and the process attaches) and detaches, twice;
 * tries the other port. With a C program, couples native sessions of it (the bundled lldb-dap, see the README) with
 * Java sessions of the JVM as a run configuration would, through the session's live hook: stopping the native
 * session, stopping the Java one, the headless choice, and the other port.
 */
internal fun jdwp(args: List<String>) {
  // `args[1]` is read later, so at least two arguments are needed; a non-numeric port throws
  // `NumberFormatException`.
  val port = args[0].toInt()
  val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("jdwp").toString())!!
  // Every Java session connected below, including the failed attempt on the other port, is
  // parented to this disposable, which is disposed before the hybrid stage starts.
  val disposable = Disposer.newCheckedDisposable("jdwp example")
  repeat(2) {
    awaitAgentListening()
    val session = runBlocking { HostJdwpTarget(port = port).connectJavaDebugger(project, disposable) }
    println("session '${session.sessionName}' returned: ${state(session.process)}")
    // Both waits use a 10-second timeout and ignore the result, so a missed event only adds delay;
    // the state printed afterwards shows what actually happened.
    val attached = CountDownLatch(1)
    val detached = CountDownLatch(1)
    // The listener is added before `startNotify`, so the `processAttached` event that releases the
    // latch cannot fire unobserved.
    session.process.addDebugProcessListener(object : DebugProcessListener {
      override fun processAttached(process: DebugProcess) = println("  process attached").also { attached.countDown() }

      override fun processDetached(process: DebugProcess, closedByUser: Boolean) =
        println("  process detached (closed by user: $closedByUser)").also { detached.countDown() }
    })
    println("  starting the process handler")
    session.process.processHandler.startNotify()
    attached.await(10, TimeUnit.SECONDS)
    println("  detaching the process handler")
    // `detachProcess` detaches the handler without terminating the debuggee, which leaves the JVM
    // running for the next round.
    session.process.processHandler.detachProcess()
    detached.await(10, TimeUnit.SECONDS)
    println("  ${state(session.process)}")
  }
  val other = args[1].toInt()
  // The other port is expected to refuse the connection; `runCatching` turns that exception into a
  // printed line instead of ending the run.
  runCatching { runBlocking { HostJdwpTarget(port = other).connectJavaDebugger(project, disposable) } }
    .onFailure { println("localhost:$other: ${it.javaClass.simpleName}: ${it.message}") }
  Disposer.dispose(disposable)
  // `absoluteFile` guarantees a non-null parent, because `Hybrid` uses `resolveSibling` and
  // `source.parent`; a bare name such as `prog.c` would otherwise have no parent.
  args.getOrNull(2)?.let { Hybrid(File(it).absoluteFile).run(port, other) }
}

private fun state(process: DebugProcessImpl) =
  "attached=${process.isAttached}, detached=${process.isDetached}, handler terminated=${process.processHandler.isProcessTerminated}"

/** The agent listens again a moment after a debugger leaves. */
private fun awaitAgentListening() = Thread.sleep(1_000)

private class Hybrid(source: File) {
  // This is the source path without its extension, for example `/tmp/x/hello.c` becomes
  // `/tmp/x/hello`, and it is where gcc writes the executable.
  val program = source.resolveSibling(source.nameWithoutExtension)
  val project: Project

  init {
    // `-g` keeps debug information for the native debugger; `inheritIO` shows the compiler's
    // output, and a non-zero exit makes `check` throw `IllegalStateException` with message "gcc
    // failed".
    check(ProcessBuilder("gcc", "-g", "-o", program.path, source.path).inheritIO().start().waitFor() == 0) { "gcc failed" }
    // The plug-in is registered here, before any `nativeSession` call, so that `DapRegistry` can
    // find the "c" entry.
    registerDapLanguagePlugin()
    project = ProjectManager.getInstance().loadAndOpenProject(source.parent)!!
  }

  fun run(port: Int, other: Int) {
    // Each triple holds the step name, the JDWP port and whether a Java tab is shown; the step
    // name also decides later which session gets stopped.
    for ((step, javaPort, showTab) in listOf(
      Triple("stop the native session", port, true),
      Triple("stop the Java session", port, true),
      Triple("headless", port, false),
      Triple("nothing listening", other, true),
    )) {
      println("hybrid, $step:")
      awaitAgentListening()
      // Whichever `complete` call comes first wins: the connector's session, or the null sent
      // after coordination. A null that arrives after a successful connect therefore changes
      // nothing.
      val java = CompletableFuture<DebuggerSession?>()
      val changes = mutableListOf<String>()
      val connector = object : JdwpTargetConnector {
        val target = HostJdwpTarget(port = javaPort)
        override val displayName get() = target.displayName

        override suspend fun connectJavaDebugger(project: Project, parentDisposable: Disposable) =
          target.connectJavaDebugger(project, parentDisposable).also { java.complete(it) }
      }
      val coordinated = CompletableFuture<String>()
      val native = nativeSession { session ->
        val result = runCatching {
          JdwpHybridCoordinator.coordinateHybridSession(project, session, connector, showTab,
            onJavaSessionChanged = { changes += it?.sessionName ?: "null" })
        }
        // This unblocks `java.get` right away when coordination never connected; otherwise the
        // main thread would wait the full 60 seconds.
        java.complete(null)
        coordinated.complete(result.fold({ "returned" }, { "failed: ${it.message}" }))
      }
      println("  native session '${native.sessionName}' live; coordination ${coordinated.get(60, TimeUnit.SECONDS)}")
      val process = java.get(60, TimeUnit.SECONDS)?.process
      // Headless, the detach that coordination asked for ends shortly after.
      if (!showTab) process?.waitFor(5_000)
      process?.let { println("  Java process: ${state(it)}, started (JVM resumed): ${it.processHandler.isStartNotified}") }
      println("  Java tab sessions: ${project.javaTabs().map { it.sessionName }}; native session stopped: ${native.isStopped}")
      // In the Java step, `single()` throws unless exactly one Java tab exists. The other steps
      // stop the native session, but only if it is still running.
      val stopping = when (step) {
        "stop the Java session" -> project.javaTabs().single()
        else -> native.takeUnless { it.isStopped }
      }
      if (stopping != null) {
        println("  stopping '${stopping.sessionName}'")
        stopping.stop()
      }
      // The code waits for the native session and then the Java process, so the printed state
      // reflects how stopping one side propagated to the other.
      native.waitForStop(10_000)
      process?.waitFor(5_000)
      println("  native session stopped: ${native.isStopped}; Java tab sessions: ${project.javaTabs().map { it.sessionName }}")
      process?.let { println("  Java process: ${state(it)}") }
      println("  onJavaSessionChanged: $changes")
    }
    NotificationsManager.getNotificationsManager().shown.forEach { println("notification: $it") }
  }

  // A session is classed as a Java tab by its `JavaDebugProcess`, which separates it from the
  // native DAP session in the same manager.
  fun Project.javaTabs() = XDebuggerManager.getInstance(this).debugSessions.filter { it.debugProcess is JavaDebugProcess }

  /** A native session of the program, started as a run configuration would, with [onLive] as its live hook. */
  fun nativeSession(onLive: suspend (XDebugSession) -> Unit): XDebugSessionImpl {
    val registry = DapRegistry.instance
    // The native session uses the "c" entry's default adapter and its profile.
    val entry = registry.entryFor("c")
    val spec = DapSessionSpec(
      descriptor = registry.adapterDescriptor(entry.defaultAdapterId),
      profile = entry.profile,
      args = mapOf("program" to program.path),
      target = DapRequestTarget.Launch(program.parent, isPrebuiltExecutable = true, languageId = "c"),
      sessionName = "${program.name}-dap",
      onSessionLive = onLive,
    )
    // The cast gives `run` access to `isStopped` and `waitForStop`; a session of another type
    // would throw `ClassCastException`.
    return runBlocking { DapSessions.start(project, spec) } as XDebugSessionImpl
  }
}
