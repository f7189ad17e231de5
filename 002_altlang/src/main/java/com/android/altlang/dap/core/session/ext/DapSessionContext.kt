package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapWireMessage
import com.android.altlang.dap.core.session.DapStepKind
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

/**
 * Everything an extension may read or drive on its session.
 */
interface DapSessionContext {
  /**
   * The project this session belongs to; extensions reach project-level services through it.
   */
  val project: Project

  /**
   * The platform session that the bridge drives. The active client can change while it runs, so
   * fetch it through activeClient for each request instead of holding on to one.
   */
  val session: XDebugSession

  /** Session-lifetime scope. */
  val coroutineScope: CoroutineScope

  /** The Debug Messages feed. */
  val wireMessages: SharedFlow<DapWireMessage>

  /** The bridge's own description of what it is talking to. */
  val sessionDescription: DapSessionDescription

  // ----- the active connection -----

  /** The client requests are routed through right now. */
  fun activeClient(): DapClient

  /** The adapter's capabilities, or null when none are known. */
  fun capabilities(): DapCapabilities?

  // ----- the debuggee's position -----

  fun currentFrameId(): Int?

  fun currentThreadId(): Int?

  /** The thread a refresh should pick: the current one, else the last one known. */
  fun lastKnownThreadId(): Int?

  /** The paused frame's instruction pointer, or null. */
  fun currentInstructionReference(): String?

  /** Whether instruction-level stepping is supported. */
  fun supportsInstructionStepping(): Boolean

  /** The DAP id of **frame**, or null. */
  fun dapFrameIdOf(frame: XStackFrame): Int?

  /** The DAP threadId of **suspendContext**, or null. */
  fun threadIdOf(suspendContext: XSuspendContext?): Int?

  // ----- capability-driven actions -----

  /** Step with instruction granularity. */
  fun stepInstruction(kind: DapStepKind)

  /** Fan a parent's mutation out to its sibling sessions through [send]. */
  suspend fun fanOutToSiblings(send: suspend (DapClient) -> Unit)

  /** Report an outcome through the breakpoint pane's feedback lane. */
  fun reportBreakpointFeedback(message: String, isError: Boolean)
}
