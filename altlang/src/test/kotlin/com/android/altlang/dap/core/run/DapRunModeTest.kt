/*
 * Runs C programs through the bundled lldb adapter without a debugger UI. Before each test the
 * adapter is installed under temp/plugins. run() launches an adapter session from the registry's
 * "lldb-builtin" descriptor and attaches the console to the adapter's process. It then starts
 * DapRunMode with two one-shot deferreds, one recording the exit code and one recording a startup
 * failure; each test awaits whichever outcome it expects.
 */
package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.client.DapErrors
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Running a program through the bundled adapter without debugging. */
class DapRunModeTest {
  @TempDir
  lateinit var temp: Path

  /**
   * Installed fresh for each test; program() turns C source into the program path that is
   * launched.
   */
  private lateinit var bundle: BundledLldb
  /**
   * SupervisorJob keeps one failing child from cancelling the others; the whole scope is cancelled
   * after each test.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val console = ConsoleViewImpl(null)
  /**
   * ended receives the exit code and failed receives the startup error; a CompletableDeferred
   * takes only its first value, so later completions are ignored.
   */
  private val ended = CompletableDeferred<Int?>()
  private val failed = CompletableDeferred<Throwable>()

  @BeforeEach
  fun load() {
    bundle = BundledLldb(temp.resolve("plugins"))
    // Must run before run(), which looks up the "lldb-builtin" descriptor.
    bundle.installAdapter()
  }

  @AfterEach
  fun cancel() = scope.cancel()

  /**
   * Attaches the console before DapRunMode.start, so output produced while starting is not lost.
   */
  private fun run(program: String, vararg args: String): DapAdapterLauncher.Session = runBlocking {
    val session = DapAdapterLauncher.launch(DapRegistry.instance.adapterDescriptor("lldb-builtin"))
    console.attachToProcess(session.processHandler)
    DapRunMode.start(
      scope, session.client, BundledLldb.CProfile, mapOf("program" to program, "args" to args.toList()), console,
      onStartupFailure = { failed.complete(it) }, onSessionEnded = { ended.complete(it) },
    )
    session
  }

  @Test
  fun `the program runs with its output in the console, its exit code is reported and the adapter is torn down`() = runBlocking {
    val program = bundle.program(temp, "#include <stdio.h>\nint main(int c, char **v) { printf(\"hello %s\\n\", v[1]); return 7; }\n")
    val session = run(program.toString(), "world")
    // 7 is the program's own return value, passed through unchanged as the session's exit code.
    assertEquals(7, withTimeout(20_000) { ended.await() })
    // Disposing the client ends the adapter; waitFor then checks that its process exits within 10
    // s.
    session.client.dispose()
    assertTrue(session.processHandler.waitFor(10_000))
    // Output reaches the console asynchronously, so the text is polled every 50 ms.
    withTimeout(5_000) { while ("hello world" !in console.getText(ConsoleViewContentType.NORMAL_OUTPUT)) Thread.sleep(50) }
    // A normal run must not also report a startup failure.
    assertEquals(false, failed.isCompleted)
  }

  @Test
  fun `a program that does not exist gives the adapter's error`() = runBlocking {
    val session = run(temp.resolve("missing").toString())
    // The adapter's launch error arrives through onStartupFailure and is turned into the message a
    // user would see.
    val message = DapErrors.toUserMessage(withTimeout(20_000) { failed.await() })
    assertTrue(message.startsWith("Could not create a target for a program") && message.endsWith("does not exist."), message)
    // The adapter stays alive after the failed launch, so both the client and its process are shut
    // down here.
    session.client.dispose()
    session.processHandler.destroyProcess()
  }
}
