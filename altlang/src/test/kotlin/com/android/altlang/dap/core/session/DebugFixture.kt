/*
 * Sets up everything a debug test needs and tears it down. Property initializers and the init
 * block run in declaration order: the bundled adapter is installed first, then the C profile, a c
 * binding to "lldb-builtin" and WireRecorder are registered, and then the program, main.c and the
 * project are created. Each start() launches a session of that program and remembers it, so
 * close() can stop them all. WireRecorder's shared list, cleared per fixture, gives tests the
 * traffic order, and the extension functions at the end poll a session for pauses, console text
 * and local variables.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.breakpoints.DapBreakpointProperties
import com.android.altlang.dap.core.breakpoints.DapLineBreakpointType
import com.android.altlang.dap.core.client.DapWireDirection
import com.android.altlang.dap.core.run.BundledLldb
import com.android.altlang.dap.core.run.DapRegistry
import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import standin.xdebugger.RecordingCompositeNode

/**
 * The altlang plug-in with the bundled lldb-dap, a C profile and binding handed in as a language plug-in would,
 * [PROGRAM] built with `gcc -g` in [dir] (its sources seen at [sourceDir], mapped by [pathRemap]), and debug sessions
 * of it started with [DapSessions.start]; [wire] holds the commands sent and the events received, from the start.
 */
class DebugFixture(val dir: Path, val sourceDir: Path = dir, val pathRemap: DapPathRemap = DapPathRemap()) : AutoCloseable {
  /**
   * Installed before the init block runs, so the plug-in list that block reads already reflects
   * the install.
   */
  private val lldb = BundledLldb(dir.resolve("plugins")).also { it.installAdapter() }

  init {
    // The declarations are owned by the plug-in PluginLoader lists last.
    val plugin = PluginLoader.plugins.last()
    fun register(point: String, vararg attributes: Pair<String, String>) =
      PluginLoader.area.registerExtension("com.android.altlang.dap.$point", ExtensionsAreaImpl.Declaration(plugin, mapOf(*attributes)))
    register("languageProfile", "implementation" to BundledLldb.CProfile::class.java.name)
    // Makes "lldb-builtin" the default adapter for c.
    register("adapterBinding", "adapterId" to "lldb-builtin", "languageIds" to "c", "defaultForLanguageIds" to "c")
    register("sessionExtension", "implementation" to WireRecorder::class.java.name)
    // The list is shared by every fixture, so traffic from earlier tests is cleared here.
    WireRecorder.wire.clear()
  }

  val program: Path = lldb.program(dir, PROGRAM)
  /**
   * main.c is written only if absent, so a file already in sourceDir is kept.
   */
  val source: VirtualFile = LocalFileSystem.getInstance().findFileByPath(
    Files.createDirectories(sourceDir).resolve("main.c").also { if (!Files.exists(it)) Files.writeString(it, PROGRAM) }.toString())!!
  val project: Project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
  val breakpoints = XDebuggerManager.getInstance(project).breakpointManager as XBreakpointManagerImpl
  val lineType = XBreakpointType.EXTENSION_POINT_NAME.findExtension(DapLineBreakpointType::class.java)!!
  /**
   * Reads the shared list on each access, so tests always see the latest traffic.
   */
  val wire: List<String> get() = WireRecorder.wire
  /**
   * Every session started, for close() to stop.
   */
  private val sessions = mutableListOf<XDebugSessionImpl>()

  /** The 0-based line of [PROGRAM] that holds [marker]. */
  fun line(marker: String): Int = PROGRAM.lines().indexOfFirst { marker in it }.also { check(it >= 0) { marker } }

  /** Where the line that holds [marker] is: "main.c:LINE" (1-based). */
  fun at(marker: String): String = "main.c:${line(marker) + 1}"

  /**
   * line() counts from 0, as the IDE does, so the breakpoint sits on the marker's line.
   */
  fun lineBreakpoint(marker: String): XLineBreakpoint<DapBreakpointProperties> =
    breakpoints.addLineBreakpoint(lineType, source.url, line(marker), DapBreakpointProperties())

  fun start(): XDebugSessionImpl {
    val spec = DapSessionSpec(
      descriptor = DapRegistry.instance.adapterDescriptor("lldb-builtin"),
      profile = BundledLldb.CProfile,
      args = mapOf("program" to program.toString()),
      target = DapRequestTarget.Launch(dir.toString(), isPrebuiltExecutable = true, languageId = "c"),
      pathRemap = pathRemap,
    )
    // Blocks until the session exists; the cast gives tests access to XDebugSessionImpl's own
    // state.
    val session = runBlocking { DapSessions.start(project, spec) } as XDebugSessionImpl
    sessions += session
    return session
  }

  override fun close() {
    // All sessions are asked to stop before any wait, so they shut down together; each then gets
    // up to 10 s.
    sessions.forEach { it.stop() }
    sessions.forEach { it.waitForStop(10_000) }
  }

  companion object {
    /**
     * square(0..2) makes total 5; 150 numbers overflow a 100-value page; fprintf goes to stderr;
     * the usleep loop keeps the program alive about 3 s for pausing. The added "\n" ends the text
     * with a newline, which trimIndent drops.
     */
    val PROGRAM = """
      #include <stdio.h>
      #include <unistd.h>

      struct point { int x; int y; };

      int square(int n) {
          int result = n * n;
          return result;
      }

      int main(void) {
          int numbers[150];
          struct point p = { 3, 4 };
          for (int i = 0; i < 150; i++) numbers[i] = i * 2;
          int total = 0;
          for (int i = 0; i < 3; i++) {
              total += square(i);
          }
          printf("total=%d\n", total);
          fprintf(stderr, "p=(%d,%d)\n", p.x, p.y);
          for (int k = 0; k < 30; k++) usleep(100000);
          return 0;
      }
    """.trimIndent() + "\n"
  }
}

/** A session extension that records `->command` and `<-event` of the wire from the process's creation on. */
class WireRecorder : DapSessionExtension {
  /**
   * Registered as a session extension so each session's wire messages are recorded.
   */
  override fun attach(context: DapSessionContext): DapSessionParticipant {
    // UNDISPATCHED starts collecting at once in the calling thread, so the first messages are not
    // missed.
    context.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      context.wireMessages.collect { message ->
        val name = Regex("\"(command|event)\":\"(\\w+)\"").find(message.rawJson)?.groupValues?.get(2) ?: return@collect
        // Responses repeat their request's command, so they are dropped; a request the adapter
        // sends, such as startDebugging, is kept with "<-".
        if ("\"type\":\"response\"" !in message.rawJson) wire += (if (message.direction == DapWireDirection.OUTGOING) "->" else "<-") + name
      }
    }
    return object : DapSessionParticipant {}
  }

  companion object {
    /**
     * Written by the collecting coroutines and read by the test thread, hence a copy-on-write
     * list.
     */
    val wire = CopyOnWriteArrayList<String>()
  }
}

/** Waits for the session to pause and returns where: "main.c:LINE" (1-based). */
fun XDebugSessionImpl.awaitPause(): String {
  // Waits up to 20 s and puts the session's events in the failure message.
  assertTrue(waitForPause(20_000), "the session pauses; events: $events")
  // A pause with no source position gives "<no source>" instead of failing.
  val position = currentPosition ?: return "<no source>"
  return "${position.file.name}:${position.line + 1}"
}

/** Waits until the console's text of [type] holds [text], and returns that text. */
fun XDebugSessionImpl.consoleText(type: ConsoleViewContentType, text: String): String {
  val console = consoleView as ConsoleViewImpl
  // Polls up to 100 × 50 ms; the text is returned even without a match, leaving the check to the
  // caller.
  repeat(100) { if (text !in console.getText(type)) Thread.sleep(50) }
  return console.getText(type)
}

/** The top frame's variable [name] in its first scope. */
fun XDebugSessionImpl.local(name: String): XValue {
  // The first group is the first scope, e.g. "Locals".
  val locals = RecordingCompositeNode.of(currentStackFrame!!).groups.first()
  // Throws NoSuchElementException if no variable has that name.
  return RecordingCompositeNode.of(locals).values.first { it.first == name }.second
}
