package com.android.altlang.examples

import com.android.altlang.dap.jdwp.HostJdwpTarget
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * `jdwp <port> [<port with nothing listening>]`: attaches the Java debugger to the JVM listening for JDWP at
 * localhost:<port>, starts the session (the JVM is resumed and the process attaches), detaches, and attaches again;
 * then tries the other port.
 */
internal fun jdwp(args: List<String>) {
  val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("jdwp").toString())!!
  val disposable = Disposer.newCheckedDisposable("jdwp example")
  val port = args[0].toInt()
  repeat(2) { time ->
    if (time > 0) Thread.sleep(1_000) // the agent listens again a moment after a debugger leaves
    val session = runBlocking { HostJdwpTarget(port = port).connectJavaDebugger(project, disposable) }
    val process = session.process
    println("session '${session.sessionName}' returned: detached=${process.isDetached}, attached=${process.isAttached}")
    val attached = CountDownLatch(1)
    val detached = CountDownLatch(1)
    process.addDebugProcessListener(object : DebugProcessListener {
      override fun processAttached(process: DebugProcess) = println("  process attached").also { attached.countDown() }

      override fun processDetached(process: DebugProcess, closedByUser: Boolean) =
        println("  process detached (closed by user: $closedByUser)").also { detached.countDown() }
    })
    println("  starting the process handler")
    process.processHandler.startNotify()
    attached.await(10, TimeUnit.SECONDS)
    println("  detaching the process handler")
    process.processHandler.detachProcess()
    detached.await(10, TimeUnit.SECONDS)
    println("  handler terminated: ${process.processHandler.isProcessTerminated}")
  }
  args.getOrNull(1)?.let { other ->
    runCatching { runBlocking { HostJdwpTarget(port = other.toInt()).connectJavaDebugger(project, disposable) } }
      .onFailure { println("localhost:$other: ${it.javaClass.simpleName}: ${it.message}") }
  }
  Disposer.dispose(disposable)
}
