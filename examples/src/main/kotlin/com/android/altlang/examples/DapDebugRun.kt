/*
 * Scripts a debug session from a list of steps and prints what the IDE would show at each point.
 * debug compiles the source, registers the language plug-in and WireRecorder, opens the source's
 * folder as a project and hands the rest of the steps to DebugRun.run. DebugRun keeps the current
 * session in a lateinit field that start sets, so session steps must come after start, while
 * breakpoint steps placed before it only add to the breakpoint manager. showStop is the common
 * wait after each control step, and together with showEvents it prints the session's events from
 * shownEvents onward, so each event appears once. WireRecorder fills a static list that the wire,
 * child and stop steps read.
 */
package com.android.altlang.examples

import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.breakpoints.DapBreakpointProperties
import com.android.altlang.dap.core.breakpoints.DapLineBreakpointType
import com.android.altlang.dap.core.client.DapWireDirection
import com.android.altlang.dap.core.frames.DapExecutionStack
import com.android.altlang.dap.core.run.DapRegistry
import com.android.altlang.dap.core.session.DapDebugProcess
import com.android.altlang.dap.core.session.DapSessionSpec
import com.android.altlang.dap.core.session.DapSessions
import com.android.altlang.dap.core.session.DapStepKind
import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import com.android.altlang.examples.other.registerDapLanguagePlugin
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunContentManager
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.InlineBreakpointsDisabler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.evaluate.XEvaluationOrigin
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import standin.xdebugger.RecordingCompositeNode
import standin.xdebugger.RecordingEvaluationCallback
import standin.xdebugger.RecordingFrameContainer
import standin.xdebugger.RecordingTextContainer
import standin.xdebugger.RecordingValueNode
import standin.xdebugger.setValue

/**
 * Job `debug`: debugs a C program through the bundled lldb-dap (the plug-in folder of `-Didea.plugins.path`, see
 * the README). It builds `<file.c>` with `gcc -g`, plays the C plug-in (a profile for `.c` bound to the bundled
 * adapter) and a session extension that records the wire, puts the breakpoints of the steps before `start`,
 * starts a session with `DapSessions.start` and runs the steps. At each stop it prints what stopped it, the
 * threads, the stack and the top frame's variables (with their children); the console (program output,
 * answers, exit) is echoed as it comes, each piece with its content type. Lines are 1-based; `pause`
 * resumes a paused program first.
 *
 *   break <line> [if <condition>]   log <line> <message>   function <name>   start
 *   eval <expression>   watch <expression>   hover <line>:<column>   console <command>
 *   set <variable> <value>   children <variable>   over | into | out | instruction | resume | pause | run-to <line>
 *   child <program>   stop   end (resumes a paused program, waits for its end)   breakpoints   variants <line>   wire
 */
fun debug(args: List<String>) {
  val source = File(args[0]).absoluteFile
  // The executable sits next to the source under the source's name without extension; for example,
  // /tmp/a.c builds /tmp/a.
  val program = source.resolveSibling(source.nameWithoutExtension)
  // -O0 keeps lines and variables as written, so stops and locals match the source; a non-zero gcc
  // exit aborts before anything is loaded.
  check(ProcessBuilder("gcc", "-g", "-O0", "-o", program.path, source.path).inheritIO().start().waitFor() == 0) { "gcc failed" }
  registerDapLanguagePlugin()
  // Called after registerDapLanguagePlugin and before the project opens, so the recorder is
  // declared under the last plug-in at that point and is in place for the first session.
  registerWireRecorder()
  val project = ProjectManager.getInstance().loadAndOpenProject(source.parent)
  DebugRun(project, LocalFileSystem.getInstance().findFileByPath(source.path)!!, program.toPath()).run(args.drop(1))
}

/**
 * Holds the state shared across steps: the manager and line breakpoint type for adding
 * breakpoints, every session started (so run can stop those still alive), and the current one.
 */
private class DebugRun(val project: Project, val source: VirtualFile, val program: Path) {
  val manager = XDebuggerManager.getInstance(project)
  /**
   * The line breakpoint type is found among the registered breakpoint types by its class; it adds
   * breakpoints and computes variants.
   */
  val lineType = XBreakpointType.EXTENSION_POINT_NAME.findExtension(DapLineBreakpointType::class.java)!!
  val sessions = mutableListOf<XDebugSessionImpl>()
  /**
   * Set by start; any step that touches the session before start throws
   * UninitializedPropertyAccessException.
   */
  lateinit var session: XDebugSessionImpl
  /**
   * How many of the session's events have been printed already.
   */
  var shownEvents = 0

  fun run(steps: List<String>) {
    var i = 0
    while (i < steps.size) {
      val step = steps[i]
      val arg = steps.getOrNull(i + 1)
      // Each branch returns how many arguments it consumed, the step included, and i moves by that
      // count. For example, "break 12 if x>3 over" takes 4 for the break, then 1 for "over", so a
      // condition must be a single argument.
      i += when (step) {
        "break" -> if (steps.getOrNull(i + 2) == "if") { lineBreakpoint(arg!!).setConditionExpression(expression(steps[i + 3])); 4 } else { lineBreakpoint(arg!!); 2 }
        "log" -> { lineBreakpoint(arg!!).setLogExpressionObject(expression(steps[i + 2])); 3 }
        "function" -> { functionBreakpoint(arg!!); 2 }
        "start" -> { start(); 1 }
        "eval" -> { evaluate(arg!!, XEvaluationOrigin.DIALOG); 2 }
        "watch" -> { evaluate(arg!!, XEvaluationOrigin.WATCH); 2 }
        "hover" -> { hover(arg!!); 2 }
        "console" -> { console(arg!!); 2 }
        "set" -> { set(arg!!, steps[i + 2]); 3 }
        "children" -> { children(arg!!); 2 }
        "over" -> { session.stepOver(false); showStop(); 1 }
        "into" -> { session.stepInto(); showStop(); 1 }
        "out" -> { session.stepOut(); showStop(); 1 }
        "instruction" -> { instruction(); 1 }
        "resume" -> { session.resume(); showStop(); 1 }
        "pause" -> { if (session.isSuspended) session.resume(); Thread.sleep(500); session.pause(); showStop(); 1 }
        "run-to" -> { session.runToPosition(XDebuggerUtil.getInstance().createPosition(source, arg!!.toInt() - 1), false); showStop(); 2 }
        "child" -> { child(arg!!); 2 }
        "stop" -> { stop(); 1 }
        "end" -> { if (session.isSuspended) session.resume(); end(); 1 }
        "breakpoints" -> { breakpoints(); 1 }
        "variants" -> { variants(arg!!.toInt()); 2 }
        "wire" -> { println("wire: ${WireRecorder.messages.joinToString(" ")}"); 1 }
        else -> error("unknown step $step")
      }
    }
    // Sessions not already stopped are stopped at the end, each waited on for up to 10 s.
    sessions.filter { !it.isStopped }.forEach { it.stop(); it.waitForStop(10_000) }
  }

  /** Each breakpoint and what the session was told of it. */
  fun breakpoints() {
    for (breakpoint in manager.breakpointManager.allBreakpoints) {
      // Non-line breakpoints, and line breakpoints the session has no state for, print "-".
      val state = (breakpoint as? XLineBreakpoint<*>)?.let { session.getBreakpointState(it) }
      println("breakpoint $breakpoint: ${state ?: "-"}")
    }
  }

  /** The column variants the gutter would offer on [line], and whether the inline breakpoint UI is off. */
  fun variants(line: Int) {
    // createPosition takes a 0-based line, so the 1-based line is shifted down by one.
    val position = XDebuggerUtil.getInstance().createPosition(source, line - 1)
    val variants = lineType.computeVariantsAsync(project, position).blockingGet(10, TimeUnit.SECONDS)
    // The inline UI counts as off when any registered disabler reports it off for this file.
    val disabled = InlineBreakpointsDisabler.EP.extensionList.any { it.areInlineBreakpointsDisabled(source) }
    println("variants at $line: ${variants?.map { it.text }}; inline breakpoints disabled: $disabled")
  }

  fun expression(text: String) = XDebuggerUtil.getInstance().createExpression(text)

  /**
   * Added by URL with a 0-based line and default properties; run then sets a condition or log
   * expression on the returned breakpoint.
   */
  fun lineBreakpoint(line: String): XLineBreakpoint<DapBreakpointProperties> =
    manager.breakpointManager.addLineBreakpoint(lineType, source.url, line.toInt() - 1, DapBreakpointProperties())

  /** Through the function breakpoint type's own "add" dialog, the user typing [name]. */
  fun functionBreakpoint(name: String) {
    // The answer is queued first so that the input dialog opened by addBreakpoint receives name.
    Messages.queueInputAnswer(name)
    // first throws if no registered type has this id.
    val type = XBreakpointType.EXTENSION_POINT_NAME.extensionList.first { it.id == "dap-function" }
    println("function breakpoint added: ${type.addBreakpoint(project, null)}")
  }

  fun start() {
    val registry = DapRegistry.instance
    // The registry entry for "c" supplies the profile and the default adapter whose descriptor is
    // used.
    val entry = registry.entryFor("c")
    val spec = DapSessionSpec(
      descriptor = registry.adapterDescriptor(entry.defaultAdapterId),
      profile = entry.profile,
      args = mapOf("program" to program.toString(), "cwd" to program.parent.toString()),
      target = DapRequestTarget.Launch(program.parent.toString(), isPrebuiltExecutable = true, languageId = "c"),
    )
    // runBlocking waits for the suspending start so the session exists before the next step; the
    // cast to the implementation gives waitForPause, events and the console view.
    session = runBlocking { DapSessions.start(project, spec) } as XDebugSessionImpl
    sessions += session
    println("session '${session.sessionName}' started with ${spec.descriptor.displayName} for profile ${spec.profile.id}")
    // Echoes the console to stdout from here on, and stops at once if breakpoints set before start
    // are hit.
    echoConsole(session)
    showStop()
  }

  fun echoConsole(session: XDebugSessionImpl) {
    val console = session.consoleView as LanguageConsoleImpl
    // System output already in the console is printed once, then setEcho sends later output to
    // stdout.
    print("[SYSTEM_OUTPUT] " + console.getText(ConsoleViewContentType.SYSTEM_OUTPUT))
    console.setEcho(System.out)
  }

  /** Waits for the next stop (or the end) and prints it. */
  fun showStop() {
    // Waits up to 30 s. A false result means the session ended or nothing stopped, told apart by
    // isStopped, and then only the events are shown.
    if (!session.waitForPause(30_000)) {
      println(if (session.isStopped) "session ended" else "no stop within 30 s")
      showEvents()
      return
    }
    // The short sleep lets events that follow the pause arrive before they are read.
    Thread.sleep(200)
    showEvents()
    // A stop with no suspend context prints only the events.
    val context = session.suspendContext ?: return
    val active = context.activeExecutionStack
    // The active thread is marked with "*", and every stack is cast to DapExecutionStack to read
    // its thread id.
    println("threads: " + context.executionStacks.joinToString { (if (it === active) "*" else "") + it.displayName + " " + (it as DapExecutionStack).threadId })
    println("stack:")
    RecordingFrameContainer.of(active!!).forEach { println("  " + RecordingTextContainer.of(it)) }
    println("variables:")
    for (group in RecordingCompositeNode.of(session.currentStackFrame!!).groups) {
      // Groups that do not expand on their own, and Registers in any case, are listed as collapsed
      // with no values.
      if (!group.isAutoExpand || group.name == "Registers") {
        println("  ${group.name} (collapsed)")
        continue
      }
      println("  ${group.name}")
      // Depth 1 lists each variable's children too, but not their children.
      printChildren(group, "    ", depth = 1)
    }
  }

  fun showEvents() {
    val events = session.events
    events.drop(shownEvents).forEach { println("event: $it") }
    shownEvents = events.size
    // Also shows how often the run content was brought to front and what the session UI was asked
    // to focus.
    println("brought forward: ${RunContentManager.getInstance(project).broughtToFront.size} time(s); tabs selected: ${session.ui?.focusRequests}")
  }

  fun printChildren(container: XValueContainer, indent: String, depth: Int) {
    val node = RecordingCompositeNode.of(container)
    node.error?.let { println("$indent<error: $it>") }
    // At most six values per level are printed. For example, with 10 loaded and 4 behind "show
    // more", the footer reads "4 more shown, 4 more behind".
    for ((name, value) in node.values.take(6)) {
      val presentation = RecordingValueNode.of(value)
      println("$indent$name = $presentation")
      // Recursion goes on only while depth is above zero, so depth 0 prints a single level.
      if (presentation.hasChildren && depth > 0) printChildren(value, "$indent  ", depth - 1)
    }
    val more = node.values.size - 6
    // maxOf keeps the first count at 0 when fewer than six values are loaded but more remain
    // behind "show more".
    if (more > 0 || node.remaining > 0) println("$indent... ${maxOf(more, 0)} more shown, ${node.remaining} more behind \"show more\"")
  }

  fun topLocal(name: String): XValue {
    // The current frame's first group is taken as the locals; first throws if no value has this
    // name.
    val locals = RecordingCompositeNode.of(session.currentStackFrame!!).groups.first()
    return RecordingCompositeNode.of(locals).values.first { it.first == name }.second
  }

  fun evaluate(expression: String, origin: XEvaluationOrigin) {
    // Both !! require a current frame that has an evaluator.
    val result = RecordingEvaluationCallback.evaluate(session.currentStackFrame!!.evaluator!!, expression, origin)
    result.onSuccess { value ->
      println("${origin.name.lowercase()} $expression = ${RecordingValueNode.of(value)}")
      // Depth 0 lists only the direct children of a structured result.
      if (RecordingValueNode.of(value).hasChildren) printChildren(value, "  ", depth = 0)
    }.onFailure { println("${origin.name.lowercase()} $expression: error: ${it.message}") }
  }

  /** The expression the mouse is over at [lineColumn], as the editor finds it, evaluated as a hover. */
  fun hover(lineColumn: String) {
    val (line, column) = lineColumn.split(':').map { it.toInt() - 1 }
    val document = FileDocumentManager.getInstance().getDocument(source)
    val offset = document.getLineStartOffset(line) + column
    val evaluator = session.currentStackFrame!!.evaluator!!
    val info = evaluator.getExpressionInfoAtOffsetAsync(project, document, offset, false).blockingGet(10, TimeUnit.SECONDS)
    if (info == null) {
      println("hover at $lineColumn: no expression")
      return
    }
    // The text under the range the evaluator chose, not the raw text at the offset, is what gets
    // evaluated, with the editor origin.
    val text = document.text.substring(info.textRange.startOffset, info.textRange.endOffset)
    println("hover at $lineColumn: range ${info.textRange.startOffset}-${info.textRange.endOffset} \"$text\"")
    evaluate(text, XEvaluationOrigin.EDITOR)
  }

  /** Types [command] into the debug console and waits for its answer to be printed. */
  fun console(command: String) {
    val console = session.consoleView as LanguageConsoleImpl
    // The total length of normal and error output; a change means the answer has begun to arrive.
    fun printed() = console.getText(ConsoleViewContentType.NORMAL_OUTPUT).length + console.getText(ConsoleViewContentType.ERROR_OUTPUT).length
    val before = printed()
    println("console command accepted: ${console.type(command)}")
    // Checks up to 100 times at 50 ms, about 5 s in all, and stops sleeping once the length
    // changes; a timeout ends the wait silently.
    repeat(100) { if (printed() == before) Thread.sleep(50) }
  }

  fun set(name: String, value: String) {
    // A local without a modifier cannot be changed.
    val modifier = topLocal(name).modifier
    if (modifier == null) {
      println("$name cannot be set")
      return
    }
    // setValue gives an error text or null, and the local is read again afterwards to show its
    // value after the change.
    println("set $name = $value: ${setValue(modifier, value) ?: "done"}; now ${RecordingValueNode.of(topLocal(name))}")
  }

  /** Expands [name] and clicks "show more" until all its children are there. */
  fun children(name: String) {
    val node = RecordingCompositeNode.of(topLocal(name))
    println("$name: ${node.values.size} children, ${node.remaining} more")
    // showMore returns true while it loaded more, and each round prints the new counts.
    while (node.showMore()) println("$name after \"show more\": ${node.values.size} children, ${node.remaining} more")
    println("$name last child: ${node.values.lastOrNull()?.let { "${it.first} = ${RecordingValueNode.of(it.second)}" }}")
  }

  fun instruction() {
    // The cast reaches the plug-in process's instruction stepping, which the generic process does
    // not offer.
    val process = session.debugProcess as DapDebugProcess
    if (!process.supportsInstructionStepping()) {
      println("instruction stepping: the adapter does not support it")
      return
    }
    process.stepInstruction(DapStepKind.OVER)
    showStop()
  }

  /**
   * Asks lldb-dap, through its console command, to start a child session that launches [childProgram], and shows
   * the child's first breakpoint stop (the session's stop is then the child's).
   */
  fun child(childProgram: String) {
    // The wire and event counts are taken first so only what came after the command is looked at.
    val wire = WireRecorder.messages.size
    val events = session.events.size
    console("lldb-dap startDebugging launch '{\"program\": \"$childProgram\"}'")
    // Waits up to 200 × 50 ms, about 10 s, for a "breakpoint hit" event newer than those counted.
    repeat(200) { if (session.events.drop(events).none { it.startsWith("breakpoint hit") }) Thread.sleep(50) }
    // Lists the wire messages sent and received since the command, up to but not including the
    // first stopped event.
    println("child session: ${WireRecorder.messages.drop(wire).takeWhile { !it.startsWith("<-stopped") }.joinToString(" ")}")
    showStop()
  }

  fun stop() {
    // Time is measured from the stop request until the adapter process ends, with the wait capped
    // at 15 s.
    val started = System.nanoTime()
    session.stop()
    val ended = (session.debugProcess.processHandler).waitFor(15_000)
    println("stopped: adapter ended=$ended in ${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)} ms; " +
      "teardown sent: ${WireRecorder.messages.filter { it.startsWith("->disconnect") || it.startsWith("->terminate") }}")
  }

  fun end() {
    println("waiting for the program to end")
    // Waits up to 60 s for the session, then up to 15 s for the adapter process, before printing
    // the last events.
    session.waitForStop(60_000)
    session.debugProcess.processHandler.waitFor(15_000)
    showEvents()
  }
}

/** Plays a product module on the session: records each request sent and each event received, with its main argument. */
class WireRecorder : DapSessionExtension {
  override fun attach(context: DapSessionContext): DapSessionParticipant {
    // UNDISPATCHED runs the coroutine at once, up to its first suspension, so collecting begins
    // before attach returns.
    context.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      context.wireMessages.collect { message ->
        val json = com.google.gson.JsonParser.parseString(message.rawJson).asJsonObject
        // Messages with neither a command nor an event name are skipped.
        val name = json.get("command")?.asString ?: json.get("event")?.asString ?: return@collect
        val type = json.get("type").asString
        // DAP responses carry the command name too, so they are dropped to keep one entry per
        // request.
        if (type == "response") return@collect
        // Gson prints string values with their quotes. For example, a stopped event records
        // <-stopped("breakpoint"), which child matches with startsWith("<-stopped").
        val detail = when (name) {
          "disconnect" -> json.getAsJsonObject("arguments")?.get("terminateDebuggee")?.let { "(terminateDebuggee=$it)" } ?: ""
          "stopped" -> json.getAsJsonObject("body")?.get("reason")?.let { "($it)" } ?: ""
          else -> ""
        }
        messages += (if (message.direction == DapWireDirection.OUTGOING) "->" else "<-") + name + detail
      }
    }
    // The participant adds nothing; all the recording happens in the coroutine above.
    return object : DapSessionParticipant {}
  }

  companion object {
    /**
     * One list in the companion, shared by every session; a CopyOnWriteArrayList lets the
     * collector add while steps read it.
     */
    val messages = CopyOnWriteArrayList<String>()
  }
}

private fun registerWireRecorder() {
  // Declares WireRecorder as an implementation of the session extension point, owned by the last
  // loaded plug-in.
  PluginLoader.area.registerExtension(
    "com.android.altlang.dap.sessionExtension",
    ExtensionsAreaImpl.Declaration(PluginLoader.plugins.last(), mapOf("implementation" to WireRecorder::class.java.name)),
  )
}
