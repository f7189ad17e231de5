package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapEvent
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.editor.Document
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XDropFrameHandler
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * The hooks a session participant gets. Every hook has a no-op default.
 *
 * To attach, implement [DapSessionExtension] and register it in plugin.xml under
 * `com.android.altlang.dap.sessionExtension`.
 */
interface DapSessionParticipant {
  /** Add top-level tabs to [ui]. */
  fun registerTabs(ui: RunnerLayoutUi) {}

  /** Configure the console. */
  fun configureConsole(console: ConsoleView) {}

  /** Transform the evaluator's document. */
  fun decorateEvaluatorDocument(document: Document) {}

  /** Extra breakpoint handlers. */
  fun breakpointHandlers(): List<XBreakpointHandler<*>> = emptyList()

  /** Decorate the source breakpoint created from **breakpoint**. */
  fun decorateSourceBreakpoint(
    breakpoint: XLineBreakpoint<*>,
    dapBreakpoint: SourceBreakpoint,
    capabilities: DapCapabilities?,
  ) {
  }

  /** Take over smart step-into. */
  fun smartStepIntoHandler(): XSmartStepIntoHandler<*>? = null

  /** Take over dropping frames. */
  fun dropFrameHandler(): XDropFrameHandler? = null

  /** Value-tree capability modules (format / watchpoints / inline values / full value). */
  fun valueTreeServices(): DapValueTreeServices? = null

  /** Per-client setup before configurationDone. */
  suspend fun onBeforeConfigurationDone(client: DapClient, isChild: Boolean) {}

  /** An event from **source**. */
  fun onEvent(event: DapEvent, source: DapClient) {}

  /** Called when the debuggee pauses. */
  fun onStopped(suspendContext: XSuspendContext) {}

  /**
   * Called when the debuggee resumes. It is the counterpart of onStopped, so state held since the
   * last pause can be released here.
   */
  fun onContinued() {}

  /** Fires when the active connection's capabilities change. */
  fun onCapabilitiesChanged() {}

  /**
   * Release here whatever the participant acquired in attach or its hooks. Like every hook it
   * defaults to a no-op, so a participant holding nothing need not override it.
   */
  fun dispose() {}
}
