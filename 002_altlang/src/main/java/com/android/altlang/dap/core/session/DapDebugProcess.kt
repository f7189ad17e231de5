/*
 * Runs one debug session against a debug adapter, from the handshake through stops to teardown.
 * start runs the handshake on the primary client. attachClient forwards each client's wire
 * messages into sessionWireMessages and feeds its events to handleEvent, which turns stops into
 * suspend contexts, output into console text, and breakpoint and capability events into updates of
 * shared state. IDE requests go to activeClient, which each stop switches to the client that
 * stopped; breakpoint changes go through breakpointSync to the active client first, then to each
 * sibling. Stopping goes through the process handler's teardown hook, which sends terminate or
 * disconnect to each client, waits briefly for the primary's events, then releases everything
 * once.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.breakpoints.BreakpointIdRegistry
import com.android.altlang.dap.core.breakpoints.DapBreakpointHandler
import com.android.altlang.dap.core.breakpoints.DapBreakpointSync
import com.android.altlang.dap.core.breakpoints.DapFunctionBreakpointHandler
import com.android.altlang.dap.core.breakpoints.DapLineBreakpointType
import com.android.altlang.dap.core.breakpoints.SourceBreakpointMapper
import com.android.altlang.dap.core.breakpoints.TransientBreakpointManager
import com.android.altlang.dap.core.breakpoints.applyAdapterResponse
import com.android.altlang.dap.core.breakpoints.asLineHandlerTypeClass
import com.android.altlang.dap.core.breakpoints.hostLineBreakpointTypes
import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapErrors
import com.android.altlang.dap.core.client.DapEvent
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.client.DapWireMessage
import com.android.altlang.dap.core.evaluation.DapEditorsProvider
import com.android.altlang.dap.core.frames.DapExecutionStack
import com.android.altlang.dap.core.frames.DapStackFrame
import com.android.altlang.dap.core.frames.DapSuspendContext
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.android.altlang.dap.core.output.DapOutputAdapter
import com.android.altlang.dap.core.run.DapAdapterProcessHandler
import com.android.altlang.dap.core.run.DapAdapterTeardown
import com.android.altlang.dap.core.session.ext.DapSessionDescription
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import com.android.altlang.dap.core.session.ext.DapValueTreeServices
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XDropFrameHandler
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.ui.XDebugTabLayouter
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.SourceBreakpoint
import org.eclipse.lsp4j.debug.StackFrame
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.debug.SteppingGranularity
import org.eclipse.lsp4j.debug.StoppedEventArguments

/**
 * The [XDebugProcess] of a DAP session. [start] runs the handshake on the connection's client
 * (breakpoints are flushed before `configurationDone`); the adapter's events drive the session:
 * stops become suspend contexts of [DapExecutionStack]s, output goes to the console, `terminated`
 * ends the session. Stopping runs the wire teardown (terminate or disconnect, per
 * [DapDetachPolicy]) through the adapter handler's [DapAdapterTeardown] before the adapter ends.
 * Child sessions an adapter asks for with `startDebugging` are siblings of the primary client:
 * breakpoints go to all of them, and a stop on one makes it the active client.
 */
class DapDebugProcess(
    session: XDebugSession,
    private val connection: DapSessionConnection,
    private val profile: DapLanguageProfile,
    private val debuggedProfiles: List<DapLanguageProfile>,
    private val args: Map<String, Any?>,
    private val processHandler: DapAdapterProcessHandler,
    private val consoleView: ConsoleView,
    pathRemap: DapPathRemap,
    private val clientId: String,
    val request: DapSessionRequest,
) : XDebugProcess(session) {

    val log: Logger = Logger.getInstance(DapDebugProcess::class.java)

    /** Read and merged under [capabilitiesLock]. */
    @Volatile var capabilities: DapCapabilities? = null
    /**
     * Capabilities events merge into capabilities while holding this lock, so two merges cannot
     * lose each other's changes; readers use the volatile field without it.
     */
    val capabilitiesLock = Any()

    val sessionScope = DapSessionScope(session.sessionName)
    /**
     * A scope apart from sessionScope, with its own SupervisorJob, so teardown and endSession keep
     * running after release disposes sessionScope, and one failed launch does not cancel the
     * others.
     */
    private val teardownScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val primaryClient: DapClient = connection.wireClient()
    /**
     * Child clients opened by startDebugging. A copy-on-write list, so fanOutToSiblings and
     * runWireTeardown iterate over a snapshot while other coroutines add or remove children.
     */
    private val children = CopyOnWriteArrayList<DapClient>()

    /** The client requests go to: the primary one, or the client whose session stopped last. */
    @Volatile var activeClient: DapClient = primaryClient
        /**
         * Only onStopped changes it. Requests capture it before launching, so a stop elsewhere
         * does not redirect a request already issued.
         */
        private set

    /** The Debug Messages feed of every client of this session. */
    val sessionWireMessages = MutableSharedFlow<DapWireMessage>(
        extraBufferCapacity = 1024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * A fixed record of how the session was set up. adapterSpawned is true only when the handler
     * has an underlying process; runInTerminalSupported is false here.
     */
    val sessionDescription = DapSessionDescription(
        sessionName = session.sessionName,
        adapterId = processHandler.adapterId,
        profileId = profile.id,
        debuggedProfileIds = debuggedProfiles.map { it.id },
        request = request,
        requestArgs = args,
        pathRemap = pathRemap,
        clientId = clientId,
        adapterSpawned = processHandler.underlyingProcess() != null,
        transport = processHandler.transportBlueprint.javaClass.simpleName,
        runInTerminalSupported = false,
    )

    /**
     * The fallback thread for pause, resume and step when the suspend context names none. It is
     * set by the first thread event with reason "started", by every stop that names a thread, and
     * otherwise by the selected stack of a stop.
     */
    @Volatile var lastKnownThreadId: Int? = null

    val requestKind: DapRequestKind get() = request.kind

    /** Run once the handshake is done and the debuggee runs. */
    var onSessionLive: (suspend () -> Unit)? = null

    /**
     * The lambda reads activeClient on every call, so source references resolve through whichever
     * client is active at that time.
     */
    private val sourceReferences = DapSourceReferenceCache({ activeClient }, sessionScope)
    internal val sourceMapper = DapSourceMapper(pathRemap, sourceReferences)
    private val breakpointIds = BreakpointIdRegistry()
    /**
     * Run-to-cursor breakpoints: runToPosition adds them, and onStopped consumes those the stop
     * hit.
     */
    private val transients = TransientBreakpointManager()
    private val sessionContext = ProcessSessionContext(session, this)
    /**
     * An extension that returns null from attach takes no part. This order is the order in which
     * participants are called, and for smart step and drop frame the first non-null handler wins.
     */
    private val participants: List<DapSessionParticipant> =
        DapSessionExtension.EP_NAME.extensionList.mapNotNull { it.attach(sessionContext) }
    /**
     * Overlays each participant's value-tree services on EMPTY in list order; a participant that
     * returns null leaves the services unchanged.
     */
    private val valueTree: DapValueTreeServices =
        participants.fold(DapValueTreeServices.EMPTY) { services, participant ->
            participant.valueTreeServices()?.let { services.overlay(it) } ?: services
        }
    /**
     * Capabilities are read through lambdas, so the sync sees the latest value after initialize or
     * later capability events.
     */
    private val breakpointSync = DapBreakpointSync(
        scope = sessionScope.scope,
        sourceMapper = sourceMapper,
        breakpointMapper = SourceBreakpointMapper(sourceMapper, { capabilities }) { breakpoint, target, caps ->
            DapBreakpointSync.decorateConditionAndLog(breakpoint, target, caps)
            // Participants decorate each source breakpoint after its condition and log message are
            // set.
            participants.forEach { it.decorateSourceBreakpoint(breakpoint, target, caps) }
        },
        ids = breakpointIds,
        transients = transients,
        capabilities = { capabilities },
        sendToAll = { setBreakpointsOnAll(it) },
        sendFunctionsToAll = { args -> sendToAll { it.setFunctionBreakpoints(args) } },
        onResult = BreakpointSyncDispatcher(this),
    )
    /**
     * Built on first use and then reused: one DapBreakpointHandler per line breakpoint type (this
     * plugin's and the host's), then the function breakpoint handler, then any handlers from
     * participants.
     */
    private val handlers: Array<XBreakpointHandler<*>> by lazy {
        val handlesFile = DebugsFileCheck(this)
        @Suppress("UNCHECKED_CAST")
        val lineTypes = listOf(DapLineBreakpointType::class.java as Class<out XBreakpointType<XLineBreakpoint<*>, *>>) +
            hostLineBreakpointTypes().map { it.asLineHandlerTypeClass() }
        (lineTypes.map { DapBreakpointHandler(breakpointSync, handlesFile, it) } +
            DapFunctionBreakpointHandler(breakpointSync) +
            participants.flatMap { it.breakpointHandlers() }).toTypedArray()
    }
    private val outputAdapter = DapOutputAdapter(consoleView, sessionScope.scope)
    private val sessionReady = CompletableDeferred<Unit>()
    private val firstStopAttracted = AtomicBoolean(false)
    private val setNextStatement = SetNextStatementHandler(this)
    /**
     * Makes stop() go on only on its first call.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Makes release() clean up only once, whether it is reached from stop() or from the teardown
     * hook.
     */
    private val released = AtomicBoolean(false)
    /**
     * The primary client's event collector; the teardown joins it so the last events are still
     * handled.
     */
    @Volatile private var primaryEvents: Job? = null

    /**
     * Installs the handler's teardown hook. A DETACH request leaves the debuggee running; any
     * other mode uses the default policy for this request kind and platform.
     */
    init {
        processHandler.teardown = object : DapAdapterTeardown {
            // Detach is the default unless the default policy is KILL.
            override val detachIsDefault: Boolean get() = defaultDetachPolicy() != DapDetachPolicy.KILL

            override fun tearDown(mode: DapAdapterTeardown.Mode, onComplete: () -> Unit) {
                teardownScope.launch {
                    try {
                        runWireTeardown(
                            if (mode == DapAdapterTeardown.Mode.DETACH) DapDetachPolicy.LEAVE_RUNNING
                            else defaultDetachPolicy()
                        )
                        // What the adapter still sends before it closes the connection (the debuggee's end) is shown.
                        withTimeoutOrNull(EVENTS_DRAIN_MILLIS) { primaryEvents?.join() }
                    } finally {
                        // Runs in finally, so resources are released and the handler is told the
                        // teardown is complete even when a teardown request or the wait fails.
                        release()
                        onComplete()
                    }
                }
            }
        }
        // An adapter that ends by itself ends the session.
        processHandler.addProcessListener(object : ProcessListener {
            // Launched on teardownScope because endSession suspends to switch to the EDT, and this
            // scope outlives sessionScope.
            override fun processTerminated(event: ProcessEvent) {
                teardownScope.launch { endSession() }
            }
        })
    }

    private fun defaultDetachPolicy() = DapDetachPolicy.defaultFor(request.kind, request.platform)

    // ---- start ----

    /** Runs the handshake in the background: initialize, launch or attach, breakpoints, configurationDone. */
    fun start() {
        // Runs in sessionScope, so disposing the session cancels a handshake that has not
        // finished.
        sessionScope.scope.launch {
            try {
                // The client's events are collected from before the first handshake request.
                attachClient(primaryClient)
                val childSessions = primaryClient.transport.supportsChildSessions
                // The handler is installed only when the transport can carry child sessions, and
                // initialize advertises startDebugging only in that same case.
                if (childSessions) primaryClient.startDebuggingHandler = { startChildSession(it) }
                DapSessionHandshake.run(
                    client = primaryClient,
                    initializeArgs =
                        DapInitializeArgs.debug(profile, clientId, startDebuggingAdvertised = childSessions),
                    sendLaunchOrAttach = {
                        val requestArgs = DapLaunchArgs.mergeDefaults(profile, request.wireRequest, args)
                        when (request.wireRequest) {
                            // mergeDefaults combines the profile's defaults with the user's args
                            // for the wire request kind.
                            DapRequestKind.LAUNCH -> primaryClient.launch(requestArgs)
                            DapRequestKind.ATTACH -> primaryClient.attach(requestArgs)
                        }
                    },
                    afterInitialize = { caps ->
                        CapabilitiesInitializer(this@DapDebugProcess).initialize(caps)
                        participants.forEach { it.onCapabilitiesChanged() }
                    },
                    beforeConfigurationDone = {
                        // The IDE registers its breakpoints once the session is initialized.
                        sessionReady.await()
                        breakpointSync.flush()
                        participants.forEach { it.onBeforeConfigurationDone(primaryClient, isChild = false) }
                    },
                )
                // Runs only when the handshake returned without throwing.
                onSessionLive?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                log.warn("The DAP session did not start", t)
                consoleView.print(
                    "Could not start the debug session: ${DapErrors.toUserMessage(t)}\n",
                    ConsoleViewContentType.ERROR_OUTPUT,
                )
                // A failed start also stops the IDE session.
                endSession()
            }
        }
    }

    /** Feeds [client]'s wire messages and events into this session; its end ends the session or the child. */
    private fun attachClient(client: DapClient) {
        // UNDISPATCHED starts collecting in the calling thread before attachClient returns, so
        // messages sent right after it are not missed by sessionWireMessages.
        sessionScope.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            client.wireMessages.collect { sessionWireMessages.emit(it) }
        }
        val events = sessionScope.scope.launch {
            client.events.collect { event ->
                try {
                    handleEvent(client, event)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    // Failures from a lost connection are not logged; any other failure is logged,
                    // and later events are still handled.
                    if (!DapErrors.isDisconnection(t)) log.warn("Handling the DAP event $event failed", t)
                }
            }
            // The event flow has ended: the end of the primary client stops the session, and the
            // end of a child only drops that child from children.
            if (client === primaryClient) endSession() else children.remove(client)
        }
        if (client === primaryClient) primaryEvents = events
    }

    override fun sessionInitialized() {
        // Releases the handshake waiting in beforeConfigurationDone; later calls have no effect.
        sessionReady.complete(Unit)
    }

    // ---- events ----

    private suspend fun handleEvent(client: DapClient, event: DapEvent) {
        // Handles the event by its kind, then passes every event, handled or not, to each
        // participant together with the client that sent it.
        when (event) {
            is DapEvent.Stopped -> onStopped(client, event.payload)
            is DapEvent.Continued -> {
                // sessionResumed runs on the EDT.
                withContext(Dispatchers.EDT) { session.sessionResumed() }
                participants.forEach { it.onContinued() }
            }
            is DapEvent.Output -> outputAdapter.accept(event.payload)
            is DapEvent.Exited -> consoleView.print(
                "\nProcess finished with exit code ${event.payload.exitCode}\n", ConsoleViewContentType.SYSTEM_OUTPUT,
            )
            is DapEvent.Terminated -> if (client === primaryClient) endSession()
            is DapEvent.Breakpoint -> {
                val changed = event.payload.breakpoint
                // The adapter's breakpoint id is looked up together with the client that sent it;
                // a missing or unknown id is ignored.
                changed?.id?.let { breakpointIds.findByDapId(client, it) }?.let { dispatchAdapterResponse(it, changed) }
            }
            is DapEvent.Capabilities -> {
                synchronized(capabilitiesLock) {
                    val current = capabilities
                    // The first capabilities event seen with none known becomes the whole set.
                    // Otherwise the result of mergeEvent replaces the current set, and a null
                    // result keeps the current set.
                    capabilities = if (current == null) DapCapabilities(event.payload.capabilities)
                    else current.mergeEvent(event.payload.capabilities) ?: current
                }
                participants.forEach { it.onCapabilitiesChanged() }
            }
            is DapEvent.Thread ->
                if (lastKnownThreadId == null && event.payload.reason == "started") {
                    // Only the first started thread is kept, and only while no thread is known
                    // yet.
                    lastKnownThreadId = event.payload.threadId
                }
            else -> {}
        }
        participants.forEach { it.onEvent(event, client) }
    }

    private suspend fun onStopped(client: DapClient, stop: StoppedEventArguments) {
        // The stopping client becomes the target of later requests, so stepping after a child
        // stops goes to that child.
        activeClient = client
        stop.threadId?.let { lastKnownThreadId = it }
        // Threads are listed by the client that stopped, not the previously active one.
        val threads = client.threads().threads?.toList().orEmpty()
        val presented = DapStopPresentation.threadsToPresent(threads, stop.threadId, stop.allThreadsStopped)
        val frameFactory = frameFactory(client)
        // The set-next-statement arrow works only when the adapter supports gotoTargets; otherwise
        // a null handler leaves it inert.
        val nextStatement = setNextStatement.takeIf { capabilities?.supportsGotoTargetsRequest == true }
        // The top frame of each presented thread is fetched here, one thread after another, before
        // the IDE learns of the stop.
        val stacks = presented.map { thread ->
            DapExecutionStack.create(
                client, thread.id, thread.name ?: "Thread ${thread.id}",
                sessionScope.scope, frameFactory, nextStatement,
            )
        }
        // Selects the stack of the thread named by the stop, else the first stack, or none when no
        // thread is presented.
        val active = stacks.firstOrNull { it.threadId == stop.threadId } ?: stacks.firstOrNull()
        if (lastKnownThreadId == null) lastKnownThreadId = active?.threadId
        val suspendContext = DapSuspendContext(stacks, active)

        val hitIds = stop.hitBreakpointIds?.toList().orEmpty()
        // A reached run-to-cursor breakpoint is retired from the adapter too.
        val retired = transients.consumeHitTransients(client, hitIds)
        // Each retired transient is synced at once, so the adapter no longer holds that
        // breakpoint.
        retired.forEach { breakpointSync.syncNow(it) }
        val hitTransient = retired.isNotEmpty()
        // A hit breakpoint is looked up only for a breakpoint stop. Each id is tried as a line
        // breakpoint, then as a function breakpoint, and the first id that resolves wins.
        val hit = if (!DapStopPresentation.isBreakpointStop(stop.reason, hitTransient)) null
        else hitIds.firstNotNullOfOrNull {
            breakpointIds.findByDapId(client, it) ?: breakpointSync.findFunctionBreakpoint(client, it)
        }

        // positionReached always counts as suspended; breakpointReached returns false for a
        // breakpoint that does not suspend.
        val suspended = withContext(Dispatchers.EDT) {
            if (hit == null) {
                session.positionReached(suspendContext)
                true
            } else {
                session.breakpointReached(hit, null, suspendContext)
            }
        }
        if (!suspended) {
            // A breakpoint that does not suspend: the debuggee goes on.
            active?.let { ResumeRequest(client, this, it.threadId).run() }
            return
        }
        // Participants learn of the stop only when the session really suspended.
        participants.forEach { it.onStopped(suspendContext) }
        if (DapStopPresentation.attracts(stop.reason, hitTransient)) {
            withContext(Dispatchers.EDT) {
                DapBreakAttraction.attractOnStop(session, processHandler, firstStopAttracted)
            }
        }
    }

    /**
     * Capabilities are read for each frame, so frames made after a capabilities change reflect it.
     */
    private fun frameFactory(client: DapClient): suspend (StackFrame) -> DapStackFrame = { raw ->
        DapStackFrame(
            client, sessionScope, raw,
            sourceMapper.toSourcePosition(raw.source, raw.line, raw.column),
            valueTree,
            capabilities?.supportsSetExpression == true,
        )
    }

    /**
     * applyAdapterResponse runs on the EDT, launched in sessionScope.
     */
    fun dispatchAdapterResponse(breakpoint: XLineBreakpoint<*>, adapterBreakpoint: Breakpoint) {
        sessionScope.scope.launch(Dispatchers.EDT) { applyAdapterResponse(session, breakpoint, adapterBreakpoint) }
    }

    // ---- what the IDE asks for ----

    override fun getEditorsProvider(): XDebuggerEditorsProvider =
        DapEditorsProvider(profile) { document -> participants.forEach { it.decorateEvaluatorDocument(document) } }

    override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = handlers

    override fun doGetProcessHandler(): ProcessHandler = processHandler

    /**
     * A REPL is installed only when the console is a LanguageConsoleView. It evaluates on the
     * client active at each call, in the current frame or, with none, NO_FRAME.
     */
    override fun createConsole(): ExecutionConsole {
        (consoleView as? LanguageConsoleView)?.let { console ->
            DapConsoleRepl.install(
                console, sessionScope.scope, { activeClient }, { sessionContext.currentFrameId() ?: NO_FRAME },
            )
        }
        participants.forEach { it.configureConsole(consoleView) }
        return consoleView
    }

    override fun createTabLayouter(): XDebugTabLayouter = object : XDebugTabLayouter() {
        override fun registerAdditionalContent(ui: RunnerLayoutUi) {
            participants.forEach { it.registerTabs(ui) }
        }
    }

    /**
     * The first participant that returns a handler wins; with none, the IDE gets null.
     */
    override fun getSmartStepIntoHandler(): XSmartStepIntoHandler<*>? =
        participants.firstNotNullOfOrNull { it.smartStepIntoHandler() }

    override fun getDropFrameHandler(): XDropFrameHandler? = participants.firstNotNullOfOrNull { it.dropFrameHandler() }

    /** Whether this session debugs [file]: one of its profiles takes it, or it is a source the adapter sent. */
    fun debugs(file: VirtualFile): Boolean =
        debuggedProfiles.any { it.isDebuggable(file) } ||
            file.getUserData(DAP_SOURCE_REFERENCE_KEY)?.let { sourceReferences.files[it] == file } == true

    fun supportsBreakpointLocations(): Boolean = capabilities?.supportsBreakpointLocationsRequest == true

    /** The 0-based columns of [line] (0-based) where the adapter can put a breakpoint; null when it can't say. */
    fun breakpointLocationColumns(file: VirtualFile, line: Int): CompletableFuture<List<Int>?> =
        sessionScope.scope.future {
            try {
                // The 0-based IDE line is converted to the adapter's line first; only locations on
                // that same line are kept. E.g. locations whose converted columns are 4, 0 and 4
                // give [0, 4].
                val dapLine = sourceMapper.toDapLine(line)
                requestBreakpointLocations(sourceMapper.toDapSource(file), dapLine).breakpoints
                    ?.filter { it.line == dapLine }
                    ?.map { sourceMapper.fromDapColumn(it.column) }
                    ?.distinct()
                    ?.sorted()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure gives null, meaning the columns are unknown, and is logged only at
                // debug level.
                log.debug("breakpointLocations failed for ${file.path}:$line", e)
                null
            }
        }

    // ---- execution control ----

    override fun resume(context: XSuspendContext?) {
        // With no thread from the context and none known, nothing is sent.
        val threadId = threadIdOf(context) ?: return
        val client = activeClient
        sessionScope.scope.launch { ResumeRequest(client, this@DapDebugProcess, threadId).run() }
    }

    override fun startPausing() {
        val client = activeClient
        sessionScope.scope.launch {
            try {
                // Pauses the last known thread, else the first thread the adapter lists, else
                // sends no pause.
                val threadId = lastKnownThreadId ?: client.threads().threads?.firstOrNull()?.id ?: return@launch
                client.pause(PauseArguments().also { it.threadId = threadId })
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                log.warn("pause failed", t)
            }
        }
    }

    override fun startStepOver(context: XSuspendContext?) = step(context, DapStepKind.OVER)

    override fun startStepInto(context: XSuspendContext?) = step(context, DapStepKind.INTO)

    override fun startStepOut(context: XSuspendContext?) = step(context, DapStepKind.OUT)

    fun supportsInstructionStepping(): Boolean = capabilities?.supportsSteppingGranularity == true

    /** Steps by one instruction; the session is told it resumed, since the IDE did not start this step. */
    fun stepInstruction(kind: DapStepKind) {
        // The context is read before the session is marked resumed, so the step still targets the
        // stopped thread.
        val context = session.suspendContext
        session.sessionResumed()
        step(context, kind, SteppingGranularity.INSTRUCTION)
    }

    /**
     * A failed step is only logged; the IDE is not told of it.
     */
    private fun step(context: XSuspendContext?, kind: DapStepKind, granularity: SteppingGranularity? = null) {
        val threadId = threadIdOf(context) ?: return
        val client = activeClient
        sessionScope.scope.launch {
            try {
                when (kind) {
                    DapStepKind.OVER ->
                        client.next(DapThreadStepRequests.next(threadId, singleThread = false, granularity))
                    DapStepKind.INTO ->
                        client.stepIn(DapThreadStepRequests.stepIn(threadId, singleThread = false, granularity))
                    DapStepKind.OUT ->
                        client.stepOut(DapThreadStepRequests.stepOut(threadId, singleThread = false, granularity))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                log.warn("step $kind failed", t)
            }
        }
    }

    /** Puts a transient breakpoint at [position] and resumes; the stop there retires it. */
    override fun runToPosition(position: XSourcePosition, context: XSuspendContext?) {
        val threadId = threadIdOf(context) ?: return
        val client = activeClient
        // The transient breakpoint is stored under the file's path, with its line converted to the
        // adapter's numbering.
        val entry = TransientBreakpointManager.Entry(
            position.file,
            SourceBreakpoint().also { it.line = sourceMapper.toDapLine(position.line) },
        )
        transients.add(position.file.path, entry)
        sessionScope.scope.launch {
            // The breakpoint is sent before the resume, so the debuggee cannot pass that line
            // before it is set.
            breakpointSync.syncNow(position.file)
            ResumeRequest(client, this@DapDebugProcess, threadId).run()
        }
    }

    /** Moves the execution point to [line] (0-based) of [file]; false when the adapter cannot. */
    fun requestSetNextStatement(file: VirtualFile, line: Int): Boolean {
        if (capabilities?.supportsGotoTargetsRequest != true) return false
        val threadId = threadIdOf(session.suspendContext) ?: return false
        val client = activeClient
        sessionScope.scope.launch {
            NextStatementRequest(
                client, this@DapDebugProcess, file,
                sourceMapper.toDapLine(line), sourceMapper.toDapSource(file), threadId,
            ).run()
        }
        // True means only that the request was started; NextStatementRequest reports its outcome
        // later.
        return true
    }

    /**
     * The thread of the given context, else the last known thread.
     */
    private fun threadIdOf(context: XSuspendContext?): Int? =
        sessionContext.threadIdOf(context) ?: lastKnownThreadId

    // ---- clients ----

    /** Sends to every client but [exclude]; a failing client is logged and skipped. */
    suspend fun fanOutToSiblings(exclude: DapClient = activeClient, send: suspend (DapClient) -> Unit) {
        // The primary client first, then children in order; the excluded client is skipped by
        // identity.
        for (client in listOf(primaryClient) + children) {
            if (client === exclude) continue
            try {
                send(client)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                log.warn("A request to a sibling DAP client failed", t)
            }
        }
    }

    /**
     * The active client is asked first, and a failure there is logged, not rethrown, so siblings
     * still get the request. The list holds only clients that answered, e.g. a failing active
     * child and an answering primary give one pair, for the primary.
     */
    private suspend fun <T> sendToAll(request: suspend (DapClient) -> T): List<Pair<DapClient, T>> {
        val active = activeClient
        val results = mutableListOf<Pair<DapClient, T>>()
        try {
            results += active to request(active)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log.warn("A request to the active DAP client failed", t)
        }
        fanOutToSiblings(active) { results += it to request(it) }
        return results
    }

    fun reportBreakpointFeedback(message: String, isError: Boolean) {
        consoleView.print(
            "$message\n",
            if (isError) ConsoleViewContentType.ERROR_OUTPUT else ConsoleViewContentType.SYSTEM_OUTPUT,
        )
    }

    /** Opens the child session an adapter asked for on a sibling connection, with all breakpoints. */
    suspend fun openChildSession(args: StartDebuggingRequestArguments) {
        // onConnected sets opened, so a failure after connecting removes that child before the
        // failure, cancellation included, goes back to the caller.
        var opened: DapClient? = null
        try {
            DapChildSessions.open(
                parent = primaryClient,
                args = args,
                initializeArgs = DapInitializeArgs.debug(profile, clientId, startDebuggingAdvertised = true),
                onConnected = { child ->
                    opened = child
                    children += child
                    attachClient(child)
                },
                beforeConfigurationDone = { child ->
                    breakpointSync.resyncTo(child)
                    participants.forEach { it.onBeforeConfigurationDone(child, isChild = true) }
                },
            )
        } catch (t: Throwable) {
            opened?.let { children.remove(it) }
            throw t
        }
    }

    // ---- stopping ----

    /** Ends the adapter through its handler, whose teardown runs [runWireTeardown] first. */
    override fun stop() {
        // Only the first call goes on.
        if (!stopping.compareAndSet(false, true)) return
        // With the adapter already ended there is no teardown to run, so only local resources are
        // released.
        if (processHandler.isProcessTerminated) {
            release()
            return
        }
        // Detaches when the handler's default is detach, else destroys the adapter.
        if (processHandler.detachIsDefault()) processHandler.detachProcess() else processHandler.destroyProcess()
    }

    /** Terminates or disconnects every client of the session as [policy] and the capabilities allow. */
    suspend fun runWireTeardown(policy: DapDetachPolicy) {
        val caps = capabilities
        // Capabilities are read once, so every client gets the same support flags; with no
        // capabilities yet each flag is false. Children are torn down before the primary, one
        // after another.
        val support = DapSessionTeardown.Support(
            supportsTerminate = caps?.supportsTerminateRequest == true,
            supportsTerminateDebuggee = caps?.supportTerminateDebuggee == true,
            supportsSuspendDebuggee = caps?.supportSuspendDebuggee == true,
        )
        (children + primaryClient).forEach { WireTeardownRequest(it, support, this, policy).run() }
    }

    private suspend fun endSession() {
        // Does nothing when the session has already stopped, so the several paths that end the
        // session can all call it.
        withContext(Dispatchers.EDT) { if (!session.isStopped) session.stop() }
    }

    private fun release() {
        if (!released.compareAndSet(false, true)) return
        breakpointSync.cancel()
        // Each participant and each child is disposed even if another one throws.
        participants.forEach { runCatching { it.dispose() } }
        children.forEach { runCatching { it.dispose() } }
        runCatching { connection.dispose() }
        // Cancelling the scope still prints the output that waits to be flushed.
        sessionScope.dispose()
    }

    companion object {
        /** The frame id of the console's evaluations when no frame is selected. */
        private const val NO_FRAME = -1

        /** How long a stop waits, after the teardown requests, for the adapter's last events. */
        private const val EVENTS_DRAIN_MILLIS = 500L

        /** The DAP sessions of all open projects that debug [file]. */
        fun findForFile(file: VirtualFile): Sequence<DapDebugProcess> =
            ProjectManager.getInstance().openProjects.asSequence().flatMap { findForFileInProject(file, it) }

        /**
         * Keeps only sessions run by a DapDebugProcess that debug the file.
         */
        fun findForFileInProject(file: VirtualFile, project: Project): Sequence<DapDebugProcess> =
            XDebuggerManager.getInstance(project).debugSessions.asSequence()
                .mapNotNull { it.debugProcess as? DapDebugProcess }
                .filter { it.debugs(file) }

        /** Evaluates [expression] in the `repl` context, in [frameId] unless it is negative; the answer's text. */
        suspend fun evaluateRepl(client: DapClient?, expression: String, frameId: Int): String {
            // A null client throws IllegalStateException with this message.
            checkNotNull(client) { "No debug adapter is connected" }
            return client.evaluate(EvaluateArguments().also {
                it.expression = expression
                it.context = "repl"
                // A negative frameId, such as NO_FRAME, leaves the frame unset; a missing result
                // gives an empty string.
                if (frameId >= 0) it.frameId = frameId
            }).result ?: ""
        }
    }
}
