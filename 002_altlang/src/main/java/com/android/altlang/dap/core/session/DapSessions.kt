package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.adapter.describe
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.run.DapAdapterLauncher
import com.android.altlang.dap.core.run.DapAdapterProcessHandler
import com.android.altlang.dap.core.run.DapRemoteAdapterProcessHandler
import com.intellij.execution.ExecutionException
import com.intellij.execution.console.LanguageConsoleBuilder
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportSequentialProgress
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSessionStartedResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Assembles a debug session end to end: provisions the adapter process, connects to it, wires the process
 * console, and hands the session to IntelliJ's debugger via [XDebuggerManager].
 */
object DapSessions {

    private val log = logger<DapSessions>()

    /**
     * Starts the session through [startSession] and returns its [XDebugSession], or null when none was started.
     *
     * @throws ExecutionException when a preflight diagnostic of the request has error severity.
     */
    @Throws(ExecutionException::class)
    suspend fun start(project: Project, spec: DapSessionSpec): XDebugSession? =
        startSession(project, spec).session

    /**
     * Checks the request's preflight diagnostics, then provisions, connects and wires the session as one
     * cancellable background task.
     *
     * @throws ExecutionException when a preflight diagnostic of the request has error severity.
     */
    @Throws(ExecutionException::class)
    suspend fun startSession(project: Project, spec: DapSessionSpec): XSessionStartedResult {
        val descriptor = spec.descriptor
        val target = spec.target

        // Only the first error-severity diagnostic is reported; warnings and an empty preflight
        // list never block the start.
        val blocking = spec.request.preflight.firstOrNull { it.severity == DapDiagnostic.Severity.ERROR }
        if (blocking != null) throw ExecutionException("Cannot debug ${target.describe()}: ${blocking.render()}")

        // The same verb labels the progress title and the console banner line.
        val verb = if (spec.request.kind == DapRequestKind.ATTACH) "Attaching" else "Starting"
        return withBackgroundProgress(
            project,
            "$verb ${descriptor.displayName} for ${target.describe()}",
            cancellable = true,
        ) {
            reportSequentialProgress(100) { reporter ->
                reporter.indeterminateStep("Provisioning ${descriptor.displayName}")

                // Dial a running adapter or spawn a new one, off the EDT. A cancellation that
                // discards the switch's result must still end the adapter it spawned.
                var spawned: DapAdapterProcessHandler? = null
                val processHandler = try {
                    withContext(Dispatchers.IO) { spawnOrDial(descriptor, target).also { spawned = it } }
                } catch (error: CancellationException) {
                    spawned?.let { runCatching { it.destroyProcess() } }
                    throw error
                }
                // Set once the session is live: it then owns the connection and the adapter.
                var started: XSessionStartedResult? = null
                try {
                    // Connect to the adapter.
                    reporter.indeterminateStep("Connecting to ${descriptor.displayName}")
                    val connection = DapAdapterLauncher.connect(processHandler) { descriptor.protocolExtensions() }
                    try {
                        // Wire the console, build the XDebugProcess, start the session.
                        reporter.indeterminateStep("Starting the debugger")
                        // The console and XDebuggerManager session are built on the EDT, as wire
                        // requires.
                        withContext(Dispatchers.EDT) { wire(project, spec, verb, processHandler, connection).also { started = it } }
                    } catch (error: Throwable) {
                        // A session that never came live (e.g. wiring died) must not leak a session-less connection.
                        if (started == null) runCatching { connection.dispose() }
                        throw error
                    }
                } catch (error: Throwable) {
                    // A cancellation that came as the session went live leaves the session its adapter.
                    if (started != null) throw error
                    // Any failure past provisioning must not leak a spawned process. A cancellation is logged at
                    // info level, other failures as warnings.
                    runCatching { if (!processHandler.isProcessTerminated) processHandler.destroyProcess() }
                    if (error is CancellationException) {
                        log.info("Cancelled starting a DAP session for ${target.describe()}; the adapter was ended")
                    } else {
                        log.warn("Could not start a DAP session for ${target.describe()}; the adapter was ended", error)
                    }
                    throw error
                }
            }
        }
    }

    /**
     * Dials the adapter's running transport when [DapAdapterDescriptor.runningAdapterTransport] offers one,
     * otherwise spawns the adapter through [DapAdapterLauncher.spawn].
     */
    private fun spawnOrDial(descriptor: DapAdapterDescriptor, target: DapRequestTarget): DapAdapterProcessHandler {
        // A non-null running transport means an existing adapter is reused and nothing is spawned.
        val remote = descriptor.runningAdapterTransport(target)
        return if (remote != null) DapRemoteAdapterProcessHandler(remote, descriptor.id)
        else DapAdapterLauncher.spawn(descriptor)
    }

    /** Builds the console, the debug process and the XDebuggerManager session; must run on the EDT. */
    private fun wire(
        project: Project,
        spec: DapSessionSpec,
        verb: String,
        processHandler: DapAdapterProcessHandler,
        connection: DapSessionConnection,
    ): XSessionStartedResult {
        val consoleView: ConsoleView = createConsole(project, spec.descriptor.consolePrompt)
        // Attaching before printing lets the process output and the banner line share this
        // console.
        consoleView.attachToProcess(processHandler)
        consoleView.print("$verb ${spec.descriptor.id} for ${spec.target.describe()}\n", ConsoleViewContentType.SYSTEM_OUTPUT)

        val starter = object : XDebugProcessStarter() {
            override fun start(session: XDebugSession): XDebugProcess {
                val debugProcess = DapDebugProcess(
                    session = session,
                    connection = connection,
                    profile = spec.profile,
                    debuggedProfiles = spec.debuggedProfiles,
                    args = spec.args,
                    processHandler = processHandler,
                    consoleView = consoleView,
                    pathRemap = spec.pathRemap,
                    clientId = spec.clientId,
                    request = spec.request,
                )
                // The hook is only installed when set, and is adapted to receive the session
                // rather than the debug process.
                spec.onSessionLive?.let { hook -> debugProcess.onSessionLive = { hook(session) } }
                debugProcess.start()
                return debugProcess
            }
        }
        return XDebuggerManager.getInstance(project).newSessionBuilder(starter)
            .sessionName(spec.sessionName)
            .showTab(true)
            .startSession()
    }

    /**
     * Merges [template] (the per-profile template) over [targetArgs] (the per-target request args) and lets
     * the descriptor's [DapAdapterDescriptor.adjustRequestArgs] adjust them. Template entries are then put
     * back, except where both sides are lists and the template's list is an exact prefix of the adjusted
     * list — then the adjusted list is kept.
     */
    fun effectiveRequestArgs(
        descriptor: DapAdapterDescriptor,
        target: DapRequestTarget,
        targetArgs: Map<String, Any?> = emptyMap(),
        template: Map<String, Any?> = emptyMap(),
    ): LinkedHashMap<String, Any?> {
        // Target keys keep their insertion order; template keys override same-named ones in place
        // and add new ones after them.
        val args = LinkedHashMap<String, Any?>(targetArgs)
        args.putAll(template)
        descriptor.adjustRequestArgs(args, target)
        // Template values win again over the adjustment, unless the adjusted list extends the template's list.
        for ((key, value) in template) {
            // A template entry is put back unless both sides are lists and the template's list is
            // a prefix of the adjusted one. With template ["a"], adjusted ["a","b"] is kept, but
            // adjusted ["b"] becomes ["a"] again. A key the adjustment removed reads as null here
            // and so gets its template value back.
            if (!extendsList(original = value, adjusted = args[key])) {
                args[key] = value
            }
        }
        return args
    }

    /**
     * Equal lists count as an extension, and an empty template list is a prefix of any list, so
     * every adjusted list is kept over it.
     */
    private fun extendsList(original: Any?, adjusted: Any?): Boolean =
        original is List<*> && adjusted is List<*> && adjusted.size >= original.size && adjusted.subList(0, original.size) == original

    fun createConsole(project: Project, prompt: String?): ConsoleView {
        val console = LanguageConsoleBuilder().build(project, PlainTextLanguage.INSTANCE)
        // A null prompt leaves the builder's default prompt unchanged.
        prompt?.let { console.setPrompt(it) }
        return console
    }
}
