/*
 * Holds the IDE's line breakpoints in one entry per file, and its function breakpoints in a list,
 * all guarded by this instance's lock. Each request is built from a snapshot, and the adapter's
 * answers are matched back by position. Until flush sets the live flag, set, remove, setFunction
 * and removeFunction only record changes; after it, each one also schedules that file's debounced
 * action or the function action. Requests are sent outside the lock. Line breakpoint ids go to the
 * shared registry for each client, while function breakpoint ids stay in a per-client map kept
 * here.
 */
package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.session.DapSourceMapper
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.FunctionBreakpoint
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * Keeps the adapter's breakpoints in step with the IDE's. DAP replaces all breakpoints of a file
 * (and all function breakpoints) at once, so each change schedules a debounced `setBreakpoints` of
 * the whole file: its line breakpoints, then the transient ones (run to cursor) of
 * [transients]. The adapter answers in the same order: each answer's id goes to [ids] (or to
 * [transients]) for that client, and the active client's answer to [onResult].
 *
 * Nothing is sent before [flush], which the session runs before `configurationDone`.
 */
class DapBreakpointSync(
    private val scope: CoroutineScope,
    private val sourceMapper: DapSourceMapper,
    private val breakpointMapper: SourceBreakpointMapper,
    private val ids: BreakpointIdRegistry,
    private val transients: TransientBreakpointManager,
    private val capabilities: () -> DapCapabilities?,
    /** Sends to the active client and its siblings; the active client's answer comes first. */
    private val sendToAll: suspend (SetBreakpointsArguments) -> List<Pair<DapClient, SetBreakpointsResponse>>,
    private val sendFunctionsToAll:
        suspend (SetFunctionBreakpointsArguments) -> List<Pair<DapClient, SetFunctionBreakpointsResponse>>,
    private val onResult: (XLineBreakpoint<*>, Breakpoint) -> Unit,
    private val debounce: Duration = 50.milliseconds,
) {
    /**
     * The file is kept so its DAP source can be rebuilt for every send, and the action sends only
     * this file.
     */
    private class FileEntry(val file: VirtualFile, val action: DebouncedAction) {
        /**
         * The order here is the order of the request, and answers are matched to breakpoints by
         * this index.
         */
        val breakpoints = mutableListOf<XLineBreakpoint<*>>()
    }

    /**
     * Entries are never removed, so a file whose last breakpoint is gone is still sent with an
     * empty list, which replaces and so clears its breakpoints in the adapter. Insertion order
     * makes flush visit files in the order they first got a breakpoint.
     */
    private val files = LinkedHashMap<String, FileEntry>()
    private val functions = mutableListOf<XBreakpoint<DapFunctionBreakpointProperties>>()
    /**
     * For each client, its latest answer's DAP ids mapped to function breakpoints; each answer
     * replaces that client's map whole.
     */
    private val functionIds = mutableMapOf<DapClient, Map<Int, XBreakpoint<DapFunctionBreakpointProperties>>>()
    private val functionAction = DebouncedAction(scope, debounce) { syncFunctions() }
    /**
     * Volatile because the mutators read it outside the lock, possibly while flush is setting it
     * on another thread.
     */
    @Volatile private var live = false

    /**
     * Removing before adding moves a known breakpoint to the end instead of listing it twice, e.g.
     * [a, b] with set(a) becomes [b, a]. A breakpoint without a virtual file is ignored.
     */
    fun set(breakpoint: XLineBreakpoint<*>) {
        val file = breakpoint.fileVirtualFile() ?: return
        val entry = synchronized(this) {
            entryFor(file).also { it.breakpoints.remove(breakpoint); it.breakpoints.add(breakpoint) }
        }
        // Scheduled after the lock is released; the debounced send reads the list only when it
        // runs.
        if (live) entry.action.schedule()
    }

    fun remove(breakpoint: XLineBreakpoint<*>) {
        // The id is dropped first, even when the file has no entry and nothing is scheduled.
        ids.remove(breakpoint)
        val entry = synchronized(this) {
            files[breakpoint.filePath()]?.also { it.breakpoints.remove(breakpoint) }
        } ?: return
        if (live) entry.action.schedule()
    }

    fun setFunction(breakpoint: XBreakpoint<DapFunctionBreakpointProperties>) {
        // Same move-to-end rule as set, so a function breakpoint is never listed twice.
        synchronized(this) { functions.remove(breakpoint); functions.add(breakpoint) }
        if (live) functionAction.schedule()
    }

    fun removeFunction(breakpoint: XBreakpoint<DapFunctionBreakpointProperties>) {
        synchronized(this) { functions.remove(breakpoint) }
        if (live) functionAction.schedule()
    }

    /** The function breakpoint [client] gave [dapId], if any. */
    @Synchronized
    fun findFunctionBreakpoint(client: DapClient, dapId: Int): XBreakpoint<DapFunctionBreakpointProperties>? =
        functionIds[client]?.get(dapId)

    /**
     * Callers must hold the lock. The action is created once per path and sends the list as it is
     * when the action runs.
     */
    private fun entryFor(file: VirtualFile): FileEntry =
        files.getOrPut(file.path) { FileEntry(file, DebouncedAction(scope, debounce) { sync(file.path) }) }

    /** Sends every file's breakpoints and the function breakpoints now; from then on changes are sent as they come. */
    suspend fun flush() {
        // Set first, so a change that arrives during the flush schedules its own send.
        live = true
        // Pending debounced sends are cancelled, since each file is sent right below anyway. The
        // paths are copied so that sync runs without the lock.
        val paths = synchronized(this) { files.values.onEach { it.action.cancel() }.map { it.file.path } }
        paths.forEach { sync(it) }
        // An empty function list is not sent, and syncFunctions itself skips adapters without
        // function-breakpoint support.
        if (synchronized(this) { functions.isNotEmpty() }) syncFunctions()
    }

    /** Sends [file]'s breakpoints now, e.g. after a transient one was added or retired. */
    suspend fun syncNow(file: VirtualFile) {
        // Cancelling the debounced send avoids sending the same list twice. entryFor makes an
        // entry even for a file that has only transient breakpoints.
        synchronized(this) { entryFor(file).action.cancel() }
        sync(file.path)
    }

    /** Sends all breakpoints to a new [client] alone (a child session before its `configurationDone`). */
    suspend fun resyncTo(client: DapClient) {
        // The request goes to this client alone, not through sendToAll, and report is false, so
        // the IDE's breakpoints are not updated from a child's answers.
        val paths = synchronized(this) { files.keys.toList() }
        for (path in paths) {
            val (breakpoints, entries, args) = argumentsFor(path) ?: continue
            applyResponse(client, breakpoints, entries, client.setBreakpoints(args), report = false)
        }
        if (synchronized(this) { functions.isNotEmpty() }) {
            val (breakpoints, args) = functionArguments()
            recordFunctionIds(client, breakpoints, client.setFunctionBreakpoints(args))
        }
    }

    private fun argumentsFor(
        path: String,
    ): Triple<List<XLineBreakpoint<*>>, List<TransientBreakpointManager.Entry>, SetBreakpointsArguments>? {
        // The entry and its list are read under the lock, while building the request happens
        // outside it.
        val entry = synchronized(this) { files[path] } ?: return null
        val breakpoints = synchronized(this) { entry.breakpoints.toList() }
        val transientEntries = transients.get(path)
        val args = SetBreakpointsArguments().apply {
            source = sourceMapper.toDapSource(entry.file)
            // Line breakpoints come first, then transients; e.g. two line breakpoints and one
            // transient give three entries, and answer 2 belongs to the transient.
            this.breakpoints =
                (breakpoints.map { breakpointMapper.buildSourceBreakpoint(it) } + transientEntries.map { it.source })
                    .toTypedArray()
        }
        // The same lists that built the request are returned, so the answers line up with them
        // even if breakpoints change meanwhile.
        return Triple(breakpoints, transientEntries, args)
    }

    private suspend fun sync(path: String) {
        val (breakpoints, entries, args) = argumentsFor(path) ?: return
        // Index 0 is the active client's answer, so only that one reaches onResult.
        sendToAll(args).forEachIndexed { index, (client, response) ->
            applyResponse(client, breakpoints, entries, response, report = index == 0)
        }
    }

    private fun applyResponse(
        client: DapClient,
        breakpoints: List<XLineBreakpoint<*>>,
        entries: List<TransientBreakpointManager.Entry>,
        response: SetBreakpointsResponse,
        report: Boolean,
    ) {
        // A null answer list counts as empty; a short list leaves the later breakpoints without id
        // or report.
        val answers = response.breakpoints ?: emptyArray()
        breakpoints.forEachIndexed { i, breakpoint ->
            val answer = answers.getOrNull(i) ?: return@forEachIndexed
            // An answer without an id records nothing, but it is still reported.
            answer.id?.let { ids.put(client, it, breakpoint) }
            if (report) onResult(breakpoint, answer)
        }
        entries.forEachIndexed { j, entry ->
            answers.getOrNull(breakpoints.size + j)?.id?.let { transients.registerDapId(client, entry, it) }
        }
    }

    private fun functionArguments():
        Pair<List<XBreakpoint<DapFunctionBreakpointProperties>>, SetFunctionBreakpointsArguments> {
        // Capabilities are read once, so all breakpoints of one request get the same decoration.
        val caps = capabilities()
        val breakpoints = synchronized(this) {
            // Disabled breakpoints and blank names are left out, and since the list replaces all
            // function breakpoints, this removes them from the adapter.
            functions.filter { it.isEnabled && it.properties.functionName.isNotBlank() }
        }
        val args = SetFunctionBreakpointsArguments().apply {
            this.breakpoints = breakpoints.map { breakpoint ->
                FunctionBreakpoint().apply {
                    name = breakpoint.properties.functionName
                    // Blank conditions are sent as null, and neither field is set when
                    // capabilities are still unknown.
                    if (caps?.supportsConditionalBreakpoints == true) {
                        condition = breakpoint.conditionExpression?.expression?.takeIf { it.isNotBlank() }
                    }
                    if (caps?.supportsHitConditionalBreakpoints == true) {
                        hitCondition = breakpoint.properties.hitCondition.takeIf { it.isNotBlank() }
                    }
                }
            }.toTypedArray()
        }
        // The list is in request order, so recordFunctionIds can match answers by index.
        return breakpoints to args
    }

    private suspend fun syncFunctions() {
        // Without capabilities or support nothing is sent, and the recorded function ids stay as
        // they were.
        if (capabilities()?.supportsFunctionBreakpoints != true) return
        val (breakpoints, args) = functionArguments()
        // Unlike line breakpoints, every client's answer is recorded here, not just the active
        // one's.
        sendFunctionsToAll(args).forEach { (client, response) -> recordFunctionIds(client, breakpoints, response) }
    }

    /**
     * Synchronized because findFunctionBreakpoint reads the map from other threads. For [f, g]
     * answered [id 7, no id], the client's map becomes {7: f}.
     */
    @Synchronized
    private fun recordFunctionIds(
        client: DapClient,
        breakpoints: List<XBreakpoint<DapFunctionBreakpointProperties>>,
        response: SetFunctionBreakpointsResponse,
    ) {
        val answers = response.breakpoints ?: emptyArray()
        functionIds[client] =
            breakpoints.indices.mapNotNull { i -> answers.getOrNull(i)?.id?.let { it to breakpoints[i] } }.toMap()
    }

    /**
     * Only pending debounced sends stop; the live flag and the recorded breakpoints stay.
     */
    fun cancel() {
        synchronized(this) { files.values.forEach { it.action.cancel() } }
        functionAction.cancel()
    }

    companion object {
        /** The breakpoint's condition and log message, where the adapter supports them. */
        fun decorateConditionAndLog(
            breakpoint: XLineBreakpoint<*>,
            target: SourceBreakpoint,
            capabilities: DapCapabilities?,
        ) {
            // Unknown capabilities leave the target untouched, and blank expressions keep its
            // existing condition or log message.
            if (capabilities?.supportsConditionalBreakpoints == true) {
                breakpoint.conditionExpression?.expression?.takeIf { it.isNotBlank() }?.let { target.condition = it }
            }
            if (capabilities?.supportsLogPoints == true) {
                breakpoint.logExpressionObject?.expression?.takeIf { it.isNotBlank() }?.let { target.logMessage = it }
            }
        }
    }
}
