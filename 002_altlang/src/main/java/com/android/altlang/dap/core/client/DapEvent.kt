/*
 * Models each event a debug adapter can send as one case of a sealed type, so a `when` over it can
 * be checked for completeness. Each case wraps the lsp4j argument object parsed from the event
 * body; `Initialized` carries none. DapDebugProcess reads only some of these cases and passes
 * every event on to its participants.
 */
package com.android.altlang.dap.core.client

import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.InvalidatedEventArguments
import org.eclipse.lsp4j.debug.LoadedSourceEventArguments
import org.eclipse.lsp4j.debug.MemoryEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments

/** An event the debug adapter sent, with its body as lsp4j reads it. */
sealed class DapEvent {
  /**
   * An object rather than a class, since this event has no body; every `Initialized` event is this
   * same instance.
   */
  data object Initialized : DapEvent()
  /**
   * Carries the thread id, reason, allThreadsStopped flag and hit breakpoint ids that
   * DapDebugProcess.onStopped reads to build the suspend context.
   */
  data class Stopped(val payload: StoppedEventArguments) : DapEvent()
  data class Continued(val payload: ContinuedEventArguments) : DapEvent()
  data class Exited(val payload: ExitedEventArguments) : DapEvent()
  /** `terminated` may come without a body. */
  data class Terminated(val payload: TerminatedEventArguments?) : DapEvent()
  /**
   * DapDebugProcess uses the first `started` thread as its fallback thread while it knows no
   * thread yet.
   */
  data class Thread(val payload: ThreadEventArguments) : DapEvent()
  data class Output(val payload: OutputEventArguments) : DapEvent()
  data class Breakpoint(val payload: BreakpointEventArguments) : DapEvent()
  data class Module(val payload: ModuleEventArguments) : DapEvent()
  data class LoadedSource(val payload: LoadedSourceEventArguments) : DapEvent()
  data class Process(val payload: ProcessEventArguments) : DapEvent()
  /**
   * DapDebugProcess merges this payload into the capabilities it holds under capabilitiesLock,
   * instead of replacing them.
   */
  data class Capabilities(val payload: CapabilitiesEventArguments) : DapEvent()
  data class ProgressStart(val payload: ProgressStartEventArguments) : DapEvent()
  data class ProgressUpdate(val payload: ProgressUpdateEventArguments) : DapEvent()
  data class ProgressEnd(val payload: ProgressEndEventArguments) : DapEvent()
  data class Invalidated(val payload: InvalidatedEventArguments) : DapEvent()
  data class Memory(val payload: MemoryEventArguments) : DapEvent()
}
