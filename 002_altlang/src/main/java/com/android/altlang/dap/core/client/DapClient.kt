/*
 * Wraps one adapter connection whose life is: construct, connect once, send requests, and dispose.
 * Disconnection can come from a reader watcher on the client's thread pool, or from dispose. Both
 * go through the same disconnect step, which records the first reason under the pending set's
 * monitor and fails every tracked future. Requests from the client and from extensions' peers are
 * tracked, so none waits forever after the connection ends. Reverse requests from the adapter run
 * as coroutines on the client's own scope, which dispose cancels.
 */
package com.android.altlang.dap.core.client

import com.android.altlang.dap.core.adapter.DapPeer
import com.android.altlang.dap.core.adapter.DapProtocolExtension
import com.android.altlang.dap.core.reverse.DapRunInTerminalHandler
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.BreakpointLocationsArguments
import org.eclipse.lsp4j.debug.BreakpointLocationsResponse
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.ContinueResponse
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.GotoArguments
import org.eclipse.lsp4j.debug.GotoTargetsArguments
import org.eclipse.lsp4j.debug.GotoTargetsResponse
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.InvalidatedEventArguments
import org.eclipse.lsp4j.debug.LoadedSourceEventArguments
import org.eclipse.lsp4j.debug.MemoryEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.ScopesResponse
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.SetExpressionArguments
import org.eclipse.lsp4j.debug.SetExpressionResponse
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse
import org.eclipse.lsp4j.debug.SetVariableArguments
import org.eclipse.lsp4j.debug.SetVariableResponse
import org.eclipse.lsp4j.debug.SourceArguments
import org.eclipse.lsp4j.debug.SourceResponse
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminateArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

/**
 * The DAP client of one adapter connection: an lsp4j debug launcher over the [transport]'s streams,
 * each wrapped in an `Inspected*` stream that reports every framed message on [wireMessages].
 *
 * The protocol extensions (fresh ones from [protocolExtensionsFactory] for each client) wrap the
 * message chain in both directions, add their incoming services, and are told when the connection
 * starts and ends. Events reach [events]; requests are suspend calls, but `launch`/`attach` return
 * their futures, since an adapter may answer them only after `configurationDone`. When the
 * connection is lost, every unanswered request fails with a [DapDisconnectedException] and
 * [events] completes.
 */
class DapClient(
  val transport: DapTransport,
  val protocolExtensionsFactory: () -> List<DapProtocolExtension>,
) {
  private val log = Logger.getInstance(DapClient::class.java)
  /**
   * Created once at construction, so the same instances see connect, the message chain and
   * disconnect.
   */
  private val extensions = protocolExtensionsFactory()
  /**
   * Threads are daemons so they never keep the process alive; the pool runs the launcher's reader
   * and the watcher below.
   */
  private val executor = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "DAP client").apply { isDaemon = true }
  }
  /**
   * SupervisorJob keeps one failing reverse request from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Unlimited capacity means trySend from the reader fails only once the channel is closed.
   */
  private val eventChannel = Channel<DapEvent>(Channel.UNLIMITED)
  /**
   * No replay: messages emitted with no collector are lost, and a slow collector loses the oldest
   * when 1024 are buffered, since tryEmit never suspends the streams.
   */
  private val wire = MutableSharedFlow<DapWireMessage>(
    extraBufferCapacity = WIRE_BUFFER,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  /**
   * Completed by the adapter's initialized event, or failed when the connection ends first.
   */
  private val initialized = CompletableDeferred<Unit>()
  private val pending: MutableSet<CompletableFuture<*>> = ConcurrentHashMap.newKeySet()
  private val disposed = AtomicBoolean(false)
  private val disconnectedNotified = AtomicBoolean(false)
  /**
   * The first disconnection reason, set once under the pending set's monitor; later reasons are
   * ignored.
   */
  @Volatile private var disconnection: DapDisconnectedException? = null
  /**
   * Null until connect, so requests before then fail with IllegalStateException.
   */
  @Volatile private var launcher: Launcher<IDebugProtocolServer>? = null

  /** The adapter's events in arrival order, for one collector; completes when the connection ends. */
  val events: Flow<DapEvent> = eventChannel.receiveAsFlow()

  /** Every framed message in and out, as the streams carry it (only to collectors present then). */
  val wireMessages: SharedFlow<DapWireMessage> = wire.asSharedFlow()

  /** Answers the adapter's `runInTerminal` reverse requests; without one they are refused. */
  @Volatile var runInTerminalHandler: DapRunInTerminalHandler? = null

  /** Answers the adapter's `startDebugging` reverse requests; without one they are refused. */
  @Volatile var startDebuggingHandler: (suspend (StartDebuggingRequestArguments) -> Unit)? = null

  /** Starts reading the adapter's messages and tells each extension that the connection is up. */
  fun connect() {
    // A second connect throws IllegalStateException instead of starting a second reader.
    check(launcher == null) { "DAP client is already connected" }
    val input = InspectedInputStream(transport.input) { wire.tryEmit(DapWireMessage(DapWireDirection.INCOMING, it)) }
    val output = InspectedOutputStream(transport.output) { wire.tryEmit(DapWireMessage(DapWireDirection.OUTGOING, it)) }
    // IncomingServices comes first, then each extension's services in list order.
    val created = DebugLauncher.Builder<IDebugProtocolServer>()
      .setLocalServices(listOf<Any>(IncomingServices()) + extensions.flatMap { it.getIncomingServices() })
      .setRemoteInterface(IDebugProtocolServer::class.java)
      .setInput(input)
      .setOutput(output)
      .setExecutorService(executor)
      .wrapMessages { consumer -> extensions.fold(consumer) { chain, extension -> extension.wrapMessages(chain) } }
      .create()
    launcher = created
    val listening = created.startListening()
    // This blocks one pool thread until the reader stops, then ends the connection with the
    // reader's failure, if any, as cause.
    executor.execute {
      // The reader ends at end of stream, on a read failure, or when dispose closes the transport.
      val failure = runCatching { listening.get() }.exceptionOrNull()
      disconnect(DapDisconnectedException("The debug adapter closed the connection", failure))
    }
    // Extension requests are tracked like the client's own, so they too fail on disconnection;
    // notifications are not tracked.
    val peer = object : DapPeer {
      override fun notify(method: String, param: Any?) = created.remoteEndpoint.notify(method, param)

      override fun request(method: String, param: Any?): CompletableFuture<Any?> =
        track(created.remoteEndpoint.request(method, param))
    }
    extensions.forEach { it.onConnected(peer) }
  }

  /** Closes the connection; unanswered requests fail as disconnected. Idempotent. */
  fun dispose() {
    // Only the first call gets past this check.
    if (!disposed.compareAndSet(false, true)) return
    // Disconnecting before the transport is closed makes pending requests fail as disposed; the
    // reader's own disconnect that follows finds a reason already set and does nothing.
    disconnect(DapDisconnectedException("The DAP client was disposed"))
    scope.cancel()
    runCatching { transport.close() }
    // Shutdown lets running tasks finish but accepts no new ones.
    executor.shutdown()
  }

  private fun disconnect(reason: DapDisconnectedException) {
    // Check and set share track's monitor, so exactly one reason wins.
    synchronized(pending) {
      if (disconnection != null) return
      disconnection = reason
    }
    log.info("DAP connection ended: ${reason.message}")
    // Completing a future removes it from pending through its whenComplete, so a snapshot is
    // iterated.
    pending.toList().forEach { it.completeExceptionally(reason) }
    // Callers of awaitInitialized fail instead of waiting; this has no effect if initialized had
    // already completed.
    initialized.completeExceptionally(reason)
    // The events flow ends after already buffered events are delivered.
    eventChannel.close()
    if (disconnectedNotified.compareAndSet(false, true)) {
      // An extension that throws does not stop the others from being notified.
      extensions.forEach { extension -> runCatching { extension.onDisconnected() } }
    }
  }

  /** Fails [future] when the connection ends before the adapter answers it. */
  private fun <T> track(future: CompletableFuture<T>): CompletableFuture<T> {
    // Adding before checking closes a race: if disconnect's snapshot ran before the add, the check
    // below fails the future, and if it ran after, the snapshot includes it.
    pending.add(future)
    future.whenComplete { _, _ -> pending.remove(future) }
    // Reading the reason under the same monitor that disconnect uses means this sees any reason
    // already set.
    synchronized(pending) { disconnection }?.let { future.completeExceptionally(it) }
    return future
  }

  private fun <T> send(request: (IDebugProtocolServer) -> CompletableFuture<T>): CompletableFuture<T> {
    // After disconnection, requests fail at once without touching the launcher.
    disconnection?.let { return CompletableFuture.failedFuture(it) }
    val server = checkNotNull(launcher) { "DAP client is not connected" }.remoteProxy
    return track(request(server))
  }

  /**
   * An answer without capabilities becomes an empty Capabilities, so the result is never null.
   */
  suspend fun initialize(args: InitializeRequestArguments): DapCapabilities =
    DapCapabilities(send { it.initialize(args) }.await() ?: Capabilities())

  /** Returns once the adapter has sent `initialized`, also when it came before this call. */
  suspend fun awaitInitialized() = initialized.await()

  suspend fun configurationDone() {
    send { it.configurationDone(ConfigurationDoneArguments()) }.await()
  }

  /**
   * Returned unawaited, because the answer may come only after configurationDone; the future is
   * still tracked.
   */
  fun launch(args: Map<String, Any?>): CompletableFuture<Void> = send { it.launch(args) }

  fun attach(args: Map<String, Any?>): CompletableFuture<Void> = send { it.attach(args) }

  suspend fun evaluate(args: EvaluateArguments): EvaluateResponse = send { it.evaluate(args) }.await()

  suspend fun variables(args: VariablesArguments): VariablesResponse = send { it.variables(args) }.await()

  suspend fun source(args: SourceArguments): SourceResponse = send { it.source(args) }.await()

  suspend fun breakpointLocations(args: BreakpointLocationsArguments): BreakpointLocationsResponse =
    send { it.breakpointLocations(args) }.await()

  suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse = send { it.stackTrace(args) }.await()

  suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse = send { it.gotoTargets(args) }.await()

  suspend fun gotoExecution(args: GotoArguments) {
    send { it.goto_(args) }.await()
  }

  suspend fun continueExecution(args: ContinueArguments): ContinueResponse = send { it.continue_(args) }.await()

  suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse =
    send { it.setBreakpoints(args) }.await()

  suspend fun threads(): ThreadsResponse = send { it.threads() }.await()

  suspend fun scopes(args: ScopesArguments): ScopesResponse = send { it.scopes(args) }.await()

  suspend fun next(args: NextArguments) {
    send { it.next(args) }.await()
  }

  suspend fun stepIn(args: StepInArguments) {
    send { it.stepIn(args) }.await()
  }

  suspend fun stepOut(args: StepOutArguments) {
    send { it.stepOut(args) }.await()
  }

  suspend fun pause(args: PauseArguments) {
    send { it.pause(args) }.await()
  }

  suspend fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments): SetFunctionBreakpointsResponse =
    send { it.setFunctionBreakpoints(args) }.await()

  suspend fun setVariable(args: SetVariableArguments): SetVariableResponse = send { it.setVariable(args) }.await()

  suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse = send { it.setExpression(args) }.await()

  suspend fun terminate(args: TerminateArguments) {
    send { it.terminate(args) }.await()
  }

  suspend fun disconnect(args: DisconnectArguments) {
    send { it.disconnect(args) }.await()
  }

  /** What the adapter sends to the client: events, and the reverse requests. */
  private inner class IncomingServices : IDebugProtocolClient {
    private fun emit(event: DapEvent) {
      // The result of trySend is ignored, so events that arrive after the channel closes are
      // dropped.
      eventChannel.trySend(event)
    }

    /**
     * Completed before emitting, so awaitInitialized returns even when no one collects events; a
     * repeated initialized event emits again but completes nothing new.
     */
    override fun initialized() {
      initialized.complete(Unit)
      emit(DapEvent.Initialized)
    }

    /**
     * Each of these events becomes its matching DapEvent and is queued in arrival order.
     */
    override fun stopped(args: StoppedEventArguments) = emit(DapEvent.Stopped(args))
    override fun continued(args: ContinuedEventArguments) = emit(DapEvent.Continued(args))
    override fun exited(args: ExitedEventArguments) = emit(DapEvent.Exited(args))
    override fun terminated(args: TerminatedEventArguments?) = emit(DapEvent.Terminated(args))
    override fun thread(args: ThreadEventArguments) = emit(DapEvent.Thread(args))
    override fun output(args: OutputEventArguments) = emit(DapEvent.Output(args))
    override fun breakpoint(args: BreakpointEventArguments) = emit(DapEvent.Breakpoint(args))
    override fun module(args: ModuleEventArguments) = emit(DapEvent.Module(args))
    override fun loadedSource(args: LoadedSourceEventArguments) = emit(DapEvent.LoadedSource(args))
    override fun process(args: ProcessEventArguments) = emit(DapEvent.Process(args))
    override fun capabilities(args: CapabilitiesEventArguments) = emit(DapEvent.Capabilities(args))
    override fun progressStart(args: ProgressStartEventArguments) = emit(DapEvent.ProgressStart(args))
    override fun progressUpdate(args: ProgressUpdateEventArguments) = emit(DapEvent.ProgressUpdate(args))
    override fun progressEnd(args: ProgressEndEventArguments) = emit(DapEvent.ProgressEnd(args))
    override fun invalidated(args: InvalidatedEventArguments) = emit(DapEvent.Invalidated(args))
    override fun memory(args: MemoryEventArguments) = emit(DapEvent.Memory(args))

    override fun runInTerminal(args: RunInTerminalRequestArguments): CompletableFuture<RunInTerminalResponse> =
      scope.future {
        val handler = runInTerminalHandler ?: throw refused("runInTerminal")
        runInTerminal(handler, args)
      }

    override fun startDebugging(args: StartDebuggingRequestArguments): CompletableFuture<Void> =
      scope.future {
        val handler = startDebuggingHandler ?: throw refused("startDebugging")
        startDebugging(handler, args)
      }.thenAccept {}

    private fun refused(request: String) =
      ResponseErrorException(ResponseError(ResponseErrorCode.MethodNotFound, "$request is not supported by this client", null))
  }

  private companion object {
    /**
     * How many wire messages a slow collector can fall behind before the oldest are dropped.
     */
    const val WIRE_BUFFER = 1024
  }
}
