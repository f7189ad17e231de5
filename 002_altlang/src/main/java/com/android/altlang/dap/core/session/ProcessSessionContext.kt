/*
 * Adapts DapDebugProcess to the DapSessionContext interface, so extension code can read where
 * execution is paused and reach the active client without knowing the process type. Each ID lookup
 * casts the IntelliJ frame, stack or suspend context to its Dap type and returns null for any
 * other type; stepping, sibling fan-out and breakpoint feedback are passed on to the process.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapWireMessage
import com.android.altlang.dap.core.frames.DapExecutionStack
import com.android.altlang.dap.core.frames.DapStackFrame
import com.android.altlang.dap.core.frames.DapSuspendContext
import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionDescription
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The thin [DapSessionContext] impl owned by [DapDebugProcess]: project, session, scope, wire
 * flow and session description are captured at construction; everything else delegates to
 * [DapDebugProcess], which owns and mutates the session mechanics.
 */
class ProcessSessionContext(
    session: XDebugSession,
    private val process: DapDebugProcess,
) : DapSessionContext {

    /**
     * The project comes from the constructor's session argument, while the session itself is read
     * from the process.
     */
    override val project: Project = session.project
    override val session: XDebugSession = process.session
    /**
     * The scope is read once here, so later changes to the process's sessionScope are not seen.
     */
    override val coroutineScope = process.sessionScope.scope

    // The wire flow and description are captured once; capabilities and the active client are
    // read live from the process on each call.
    override val wireMessages: SharedFlow<DapWireMessage> = process.sessionWireMessages.asSharedFlow()
    override fun capabilities(): DapCapabilities? = process.capabilities
    override fun activeClient(): DapClient = process.activeClient
    override val sessionDescription: DapSessionDescription = process.sessionDescription

    override fun currentFrameId(): Int? =
        (process.session.currentStackFrame as? DapStackFrame)?.dapFrameId

    /**
     * Reads the live suspend context, so this is null while the session is running, unlike
     * lastKnownThreadId.
     */
    override fun currentThreadId(): Int? =
        (process.session.suspendContext?.activeExecutionStack as? DapExecutionStack)?.threadId

    override fun lastKnownThreadId(): Int? = process.lastKnownThreadId

    /**
     * A blank reference counts as none, so "" or "  " both give null.
     */
    override fun currentInstructionReference(): String? =
        (process.session.currentStackFrame as? DapStackFrame)?.raw?.instructionPointerReference?.takeIf { it.isNotBlank() }

    override fun supportsInstructionStepping(): Boolean = process.supportsInstructionStepping()

    override fun stepInstruction(kind: DapStepKind) = process.stepInstruction(kind)

    override fun dapFrameIdOf(frame: XStackFrame): Int? =
        (frame as? DapStackFrame)?.dapFrameId

    /**
     * Reads the given context rather than the session's own, and needs a DapSuspendContext; any
     * other context type gives null.
     */
    override fun threadIdOf(suspendContext: XSuspendContext?): Int? =
        ((suspendContext as? DapSuspendContext)?.activeExecutionStack as? DapExecutionStack)?.threadId

    override suspend fun fanOutToSiblings(send: suspend (DapClient) -> Unit) = process.fanOutToSiblings(send = send)

    override fun reportBreakpointFeedback(message: String, isError: Boolean) {
        process.reportBreakpointFeedback(message, isError)
    }
}
