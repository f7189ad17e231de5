package com.android.altlang.dap.core.frames

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapErrors
import com.android.altlang.dap.core.session.fetchTopFrameResponse
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.StackFrame
import org.eclipse.lsp4j.debug.StackTraceArguments

/**
 * The stack of one DAP thread. The top frame is fetched when the stack is made ([create]); the
 * others are fetched a page of `stackTrace` at a time when the IDE asks for them.
 */
class DapExecutionStack(
    private val client: DapClient,
    val threadId: Int,
    threadName: String,
    private val topFrame: DapStackFrame?,
    private val scope: CoroutineScope,
    private val frameFactory: suspend (StackFrame) -> DapStackFrame,
    /** Moves the execution point to a line; null when the adapter cannot (the arrow is inert). */
    private val setNextStatement: ((file: VirtualFile, line: Int) -> Boolean)? = null,
) : XExecutionStack(threadName) {

    override fun getTopFrame(): XStackFrame? = topFrame

    override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
        scope.launch {
            try {
                var start = firstFrameIndex
                do {
                    val response = client.stackTrace(StackTraceArguments().also {
                        it.threadId = threadId
                        it.startFrame = start
                        it.levels = PAGE_SIZE
                    })
                    val frames = (response.stackFrames ?: emptyArray()).map { frameFactory(it) }
                    start += frames.size
                    // A short page ends the stack, also when the adapter's total is only an estimate.
                    val last = frames.size < PAGE_SIZE || response.totalFrames?.let { start >= it } == true
                    container.addStackFrames(frames, last)
                } while (!last)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                container.errorOccurred(DapErrors.toUserMessage(e))
            }
        }
    }

    override fun getExecutionLineIconRenderer(): GutterIconRenderer = DapExecutionLineGutterRenderer(setNextStatement)

    companion object {
        /** Frames asked for per `stackTrace` request. */
        const val PAGE_SIZE = 50

        /** A stack of [threadId] with its top frame fetched (none when the thread has no frames). */
        suspend fun create(
            client: DapClient,
            threadId: Int,
            threadName: String,
            scope: CoroutineScope,
            frameFactory: suspend (StackFrame) -> DapStackFrame,
            setNextStatement: ((file: VirtualFile, line: Int) -> Boolean)? = null,
        ): DapExecutionStack {
            val top = fetchTopFrameResponse(client, threadId).stackFrames?.firstOrNull()?.let { frameFactory(it) }
            return DapExecutionStack(client, threadId, threadName, top, scope, frameFactory, setNextStatement)
        }
    }
}
