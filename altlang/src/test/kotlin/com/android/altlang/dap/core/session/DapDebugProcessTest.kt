/*
 * Drives whole debug sessions of DebugFixture's C program through the bundled lldb-dap adapter and
 * checks each job of the debug process. Covered are breakpoints, the handshake order, function
 * breakpoints, threads and frames under a path remap, variable paging and editing, evaluation,
 * stepping, the debug console, output categories, teardown and child sessions. Most tests set
 * breakpoints, call fx.start(), wait with awaitPause and compare the "main.c:LINE" string with
 * fx.at. The fixture's wire list shows which DAP commands and events crossed and in what order.
 * Closing the fixture through use stops every session it started.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.adapter.DapServerSpawnSpec
import com.android.altlang.dap.core.breakpoints.DapBreakpointProperties
import com.android.altlang.dap.core.frames.DapExecutionStack
import com.android.altlang.dap.core.run.BundledLldb
import com.android.altlang.dap.core.run.DapTransportBlueprint
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunContentManager
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.InlineBreakpointsDisabler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.impl.evaluate.XEvaluationOrigin
import com.intellij.xdebugger.settings.XDebuggerSettingsManager
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.xdebugger.RecordingCompositeNode
import standin.xdebugger.RecordingEvaluationCallback
import standin.xdebugger.RecordingFrameContainer
import standin.xdebugger.RecordingTextContainer
import standin.xdebugger.RecordingValueNode
import standin.xdebugger.setValue

/** The jobs of a DAP debug session, against Debian's lldb-dap behind the bundled adapter's stand-in. */
class DapDebugProcessTest {
  /**
   * Fresh per test; each DebugFixture builds its program and project here.
   */
  @TempDir
  lateinit var temp: Path

  /**
   * Wraps text as an XExpression for conditions, log messages and positions.
   */
  private fun expression(text: String) = XDebuggerUtil.getInstance().createExpression(text)

  /**
   * Renders a value the way the variables view would, e.g. "(int) 2".
   */
  private fun value(of: com.intellij.xdebugger.frame.XValue) = RecordingValueNode.of(of).toString()

  @Test
  fun `line breakpoints are verified or invalid with the adapter's message, with conditions and log messages`() = DebugFixture(temp).use { fx ->
    val conditional = fx.lineBreakpoint("int result").apply { conditionExpression = expression("n == 2") }
    // At the printf line total is 0 + 1 + 4 = 5, so the log line reads "total is 5".
    fx.lineBreakpoint("printf").logExpressionObject = expression("total is {total}")
    val nowhere = fx.breakpoints.addLineBreakpoint(fx.lineType, fx.source.url, 200, DapBreakpointProperties())
    val session = fx.start()
    assertEquals(fx.at("int result"), session.awaitPause())
    assertEquals("(int) 2", value(session.local("n")))
    assertEquals("verified", session.getBreakpointState(conditional))
    assertEquals("invalid: Unverified by adapter", session.getBreakpointState(nowhere))
    // lldb-19's adapter reports no breakpoint locations: no column variants, and the inline breakpoint UI is off.
    val position = XDebuggerUtil.getInstance().createPosition(fx.source, fx.line("total +="))
    assertEquals(emptyList<Any>(), fx.lineType.computeVariantsAsync(fx.project, position).blockingGet(10, TimeUnit.SECONDS))
    assertTrue(InlineBreakpointsDisabler.EP.extensionList.any { it.areInlineBreakpointsDisabled(fx.source) })
    session.resume()
    assertTrue("total is 5" in session.consoleText(ConsoleViewContentType.SYSTEM_OUTPUT, "total is 5"))
    // After the first event, the breakpoint hit, the next one is the resume, so the log point
    // added no pause.
    assertEquals(listOf("resume"), session.events.drop(1).take(1), "a log point does not stop")
  }

  @Test
  fun `an adapter spawned while the start is cancelled is ended`() = runBlocking {
    // spawning shows spawnSpec was entered, cancelled holds it there until the start job is
    // cancelled, and ended counts down when the transport is closed.
    val (spawning, cancelled, ended) = Triple(CountDownLatch(1), CountDownLatch(1), CountDownLatch(1))
    val sleeper = object : DapAdapterDescriptor {
      override val id = "sleeper"
      override val displayName = "Sleeper"
      // The adapter process is "/bin/sleep 600", which would outlive the test unless it is ended.
      override fun resolve(): Path = Path.of("/bin/sleep")
      override fun spawnSpec(binary: Path): DapServerSpawnSpec {
        spawning.countDown()
        cancelled.await()
        return DapServerSpawnSpec(listOf("$binary", "600"), transport = object : DapTransportBlueprint {
          // No transport ever connects; only close() matters to the test.
          override suspend fun connectTransport(process: Process?) = null
          override fun close() = ended.countDown()
        })
      }
    }
    PluginLoader.load("com.android.altlang")
    val project = ProjectManager.getInstance().loadAndOpenProject(temp.toString())
    val spec = DapSessionSpec(sleeper, BundledLldb.CProfile, emptyMap(), DapRequestTarget.Launch("$temp", true, "c"))
    // Runs on Dispatchers.Default so that spawnSpec blocking on the latch does not block the
    // runBlocking thread.
    val start = launch(Dispatchers.Default) { DapSessions.startSession(project, spec) }
    spawning.await()
    // The job is cancelled while spawnSpec is still waiting and is released only afterwards, so
    // the spawn finishes after the cancellation and the start must close it anyway.
    start.cancel()
    cancelled.countDown()
    start.join()
    assertTrue(ended.await(10, TimeUnit.SECONDS), "the adapter was ended")
  }

  @Test
  fun `the handshake sends the breakpoints after initialized and before configurationDone`() = DebugFixture(temp).use { fx ->
    fx.lineBreakpoint("int result")
    fx.start().awaitPause()
    // launch goes out before initialized arrives; setBreakpoints must fall between initialized and
    // configurationDone.
    val order = listOf("->initialize", "->launch", "<-initialized", "->setBreakpoints", "->configurationDone", "<-stopped")
    // Keeps only the listed names and compares the first six, so any other traffic between them is
    // ignored.
    assertEquals(order, fx.wire.filter { it in order }.take(order.size))
  }

  @Test
  fun `a function breakpoint added through its dialog stops in the function`() = DebugFixture(temp).use { fx ->
    Messages.queueInputAnswer("  square ")
    val type = XBreakpointType.EXTENSION_POINT_NAME.extensionList.first { it.id == "dap-function" }
    assertEquals("square", type.addBreakpoint(fx.project, null).toString())
    val session = fx.start()
    // A function breakpoint on square stops at the first line of its body, the "int result" line.
    assertEquals(fx.at("int result"), session.awaitPause())
    assertTrue(session.events.first().startsWith("breakpoint hit: square"), session.events.toString())
  }

  @Test
  fun `a stop shows threads and frames at the IDE's paths and brings the debugger forward as the settings say`() {
    // The sources are seen under "ide" while the program was built from dir, and the remap maps
    // the IDE path to the build path.
    val ide = temp.resolve("ide")
    DebugFixture(temp, sourceDir = ide, pathRemap = DapPathRemap(listOf(ide.toString() to temp.toString()))).use { fx ->
      fx.lineBreakpoint("int result")
      val session = fx.start()
      session.awaitPause()
      val stack = session.suspendContext!!.activeExecutionStack as DapExecutionStack
      // Only the stopped thread's stack is presented.
      assertEquals(listOf(stack), session.suspendContext!!.executionStacks.toList())
      val frames = RecordingFrameContainer.of(stack)
      // The top two frames show square and then its caller main, each at the line in the IDE's
      // copy of main.c.
      assertEquals(listOf("square ${fx.at("int result")}", "main ${fx.at("total +=")}"), frames.take(2).map { RecordingTextContainer.of(it) })
      // The caller frame's file is the IDE's file, so adapter paths were mapped back through the
      // remap.
      assertEquals(fx.source, frames[1].sourcePosition!!.file)
      val broughtToFront = RunContentManager.getInstance(fx.project).broughtToFront
      // Polls up to 100 × 50 ms for the second focus request, which comes after the event queue is
      // processed.
      repeat(100) { if (session.ui!!.focusRequests.size < 2) Thread.sleep(50) }
      assertEquals(1, broughtToFront.size)
      assertEquals(listOf("DebuggerView (focused)", "DebuggerView (focused)"), session.ui!!.focusRequests, "selected, then again after the queue")

      val settings = XDebuggerSettingsManager.getInstance().generalSettings
      // This is a global setting, hence the finally block that restores it for later tests.
      settings.isShowDebuggerOnBreakpoint = false
      try {
        session.resume()
        // The next call of square stops at the same breakpoint; with the setting off, it must not
        // bring the run tab forward again.
        session.awaitPause()
        Thread.sleep(300)
        assertEquals(1, broughtToFront.size)
      } finally {
        settings.isShowDebuggerOnBreakpoint = true
      }
    }
  }

  @Test
  fun `variables come in one group per scope, paged with show more, and can be set`() = DebugFixture(temp).use { fx ->
    fx.lineBreakpoint("total +=")
    val session = fx.start()
    session.awaitPause()
    assertEquals("Locals", RecordingCompositeNode.of(session.currentStackFrame!!).groups.first().name)
    assertEquals(listOf("x" to "(int) 3", "y" to "(int) 4"), RecordingCompositeNode.of(session.local("p")).values.map { it.first to value(it.second) })
    val numbers = RecordingCompositeNode.of(session.local("numbers"))
    // The 150-element array is shown in pages: 100 values, with 50 left behind "show more".
    assertEquals(100 to 50, numbers.values.size to numbers.remaining)
    assertTrue(numbers.showMore())
    assertEquals(150, numbers.values.size)
    // The last element is numbers[149] = 149 × 2 = 298.
    assertEquals("[149] (int) 298", numbers.values.last().let { "${it.first} ${value(it.second)}" })
    // setValue gives null here and the value read back afterwards is 10, so the write reached the
    // program.
    assertNull(setValue(session.local("total").modifier!!, "10"))
    assertEquals("(int) 10", value(session.local("total")))
  }

  @Test
  fun `expressions are evaluated for hover, the evaluate dialog and watches`() = DebugFixture(temp).use { fx ->
    fx.lineBreakpoint("total +=")
    val session = fx.start()
    session.awaitPause()
    val evaluator = session.currentStackFrame!!.evaluator!!
    val document = FileDocumentManager.getInstance().getDocument(fx.source)
    // The line is "        total += square(i);", so start + 9 falls on the "o" of "total", inside
    // the word.
    val offset = document.getLineStartOffset(fx.line("total +=")) + 9
    val range = evaluator.getExpressionInfoAtOffsetAsync(fx.project, document, offset, false).blockingGet(10, TimeUnit.SECONDS)!!.textRange
    assertEquals("total", document.text.substring(range.startOffset, range.endOffset))
    // At the first stop (i = 0) nothing has been added yet, so total is 0.
    assertEquals("(int) 0", value(RecordingEvaluationCallback.evaluate(evaluator, "total", XEvaluationOrigin.EDITOR).getOrThrow()))
    // p is {3, 4}, so the dialog's expression gives 7.
    assertEquals("(int) 7", value(RecordingEvaluationCallback.evaluate(evaluator, "p.x + p.y", XEvaluationOrigin.DIALOG).getOrThrow()))
    // A watch on an unknown name fails with the compiler's message instead of producing a value.
    val error = RecordingEvaluationCallback.evaluate(evaluator, "nope", XEvaluationOrigin.WATCH).exceptionOrNull()!!
    assertTrue("undeclared identifier 'nope'" in error.message!!, error.message)
  }

  @Test
  fun `stepping over, into and out, running to a line, resuming and pausing`() = DebugFixture(temp).use { fx ->
    fx.lineBreakpoint("total +=")
    val session = fx.start()
    assertEquals(fx.at("total +="), session.awaitPause())
    session.stepInto()
    assertEquals(fx.at("int result"), session.awaitPause())
    // Stepping out returns to the caller's line, since the assignment there is not finished.
    session.stepOut()
    assertEquals(fx.at("total +="), session.awaitPause())
    session.stepOver(false)
    // Stepping over the rest of the line goes back to the loop header, ready for the next i.
    assertEquals(fx.at("for (int i = 0; i < 3"), session.awaitPause())
    // Later counts are measured from here, so sends from earlier steps do not matter.
    val breakpointsSent = fx.wire.count { it == "->setBreakpoints" }
    session.runToPosition(XDebuggerUtil.getInstance().createPosition(fx.source, fx.line("fprintf")), false)
    // runToPosition still stops at the breakpoint met on the way, on the next pass through the
    // loop.
    assertEquals(fx.at("total +="), session.awaitPause(), "a breakpoint on the way stops first")
    fx.breakpoints.removeBreakpoint(fx.breakpoints.allBreakpoints.single())
    // Polls up to 100 × 50 ms until at least count setBreakpoints commands were sent; the +2
    // expected next covers the run-to-line target and the removal.
    val sent = { count: Int -> repeat(100) { if (fx.wire.count { it == "->setBreakpoints" } < count) Thread.sleep(50) } }
    sent(breakpointsSent + 2) // the removal goes out after the sync's short debounce
    session.resume()
    assertEquals(fx.at("fprintf"), session.awaitPause())
    // The transient breakpoint was sent, then retired once hit.
    sent(breakpointsSent + 3)
    // Exactly three, so retiring the target sent no more than one extra setBreakpoints.
    assertEquals(breakpointsSent + 3, fx.wire.count { it == "->setBreakpoints" })
    session.resume()
    // The program is then in its usleep loop (30 × 100 ms), so the pause lands there.
    Thread.sleep(500)
    session.pause()
    session.awaitPause()
    assertTrue(RecordingFrameContainer.of(session.suspendContext!!.activeExecutionStack!!).any { "usleep" in RecordingTextContainer.of(it) })
  }

  @Test
  fun `the debug console evaluates in the repl context and prints the answer`() = DebugFixture(temp).use { fx ->
    fx.lineBreakpoint("total +=")
    val session = fx.start()
    session.awaitPause()
    val console = session.consoleView as LanguageConsoleImpl
    // numbers[3] is 3 × 2 = 6.
    assertTrue(console.type("p numbers[3]"))
    assertTrue("(int) 6" in session.consoleText(ConsoleViewContentType.NORMAL_OUTPUT, "(int) 6"))
    assertTrue(fx.wire.contains("->evaluate"))
  }

  @Test
  fun `the program's output reaches the console by category`() = DebugFixture(temp).use { fx ->
    val session = fx.start()
    // No breakpoints are set, so the program runs through its roughly 3 s of sleeping to the end.
    assertTrue(session.waitForStop(30_000))
    assertTrue("total=5" in session.consoleText(ConsoleViewContentType.NORMAL_OUTPUT, "total=5"))
    // lldb-dap runs the program on a terminal, which joins its stderr to its stdout ("stdout" category).
    assertTrue("p=(3,4)" in session.consoleText(ConsoleViewContentType.NORMAL_OUTPUT, "p=(3,4)"))
    // The adapter's own messages come as "console" output.
    assertTrue("exited with status = 0" in session.consoleText(ConsoleViewContentType.SYSTEM_OUTPUT, "exited with status = 0"))
    // Apart from the adapter's own message, the exit code is also reported as system output.
    assertTrue("exit code 0" in session.consoleText(ConsoleViewContentType.SYSTEM_OUTPUT, "exit code 0"))
  }

  @Test
  fun `stopping kills the launched program through disconnect and ends the adapter within the timeout`() = DebugFixture(temp).use { fx ->
    fx.lineBreakpoint("int result")
    val session = fx.start()
    session.awaitPause()
    // Taken before stop(), which ends the session that holds it.
    val handler = session.debugProcess.processHandler
    session.stop()
    assertTrue(handler.waitFor(3_000))
    assertTrue("->disconnect" in fx.wire)
    // The launched program counts as running while any process's command equals its path; the
    // check is polled for up to 40 × 50 ms.
    val running = { ProcessHandle.allProcesses().anyMatch { it.info().command().orElse("") == fx.program.toString() } }
    repeat(40) { if (running()) Thread.sleep(50) }
    assertFalse(running(), "the program was killed")
  }

  @Test
  fun `a child session the adapter asks for connects beside the first and gets the breakpoints`() = DebugFixture(temp).use { fx ->
    fx.lineBreakpoint("int result")
    val session = fx.start()
    session.awaitPause()
    // The parent session's stopped thread, compared below with the child's.
    val parentThread = (session.suspendContext!!.activeExecutionStack as DapExecutionStack).threadId
    (session.consoleView as LanguageConsoleImpl).type("lldb-dap startDebugging launch '{\"program\": \"${fx.program}\"}'")
    // Waits up to 200 × 50 ms for a second breakpoint hit, the child's.
    repeat(200) { if (session.events.count { it.startsWith("breakpoint hit") } < 2) Thread.sleep(50) }
    // The active stack now belongs to the child, whose thread differs from the parent's.
    assertNotEquals(parentThread, (session.suspendContext!!.activeExecutionStack as DapExecutionStack).threadId)
    // Only traffic after the adapter's startDebugging request is the child's handshake.
    val child = fx.wire.drop(fx.wire.indexOf("<-startDebugging"))
    // The child runs the same handshake and gets the breakpoints before configurationDone.
    assertEquals(listOf("->initialize", "->launch", "->setBreakpoints", "->configurationDone"),
      child.filter { it in setOf("->initialize", "->launch", "->setBreakpoints", "->configurationDone") })
  }
}
