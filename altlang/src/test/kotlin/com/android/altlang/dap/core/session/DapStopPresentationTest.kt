/*
 * Checks DapStopPresentation's choices for a stop event. threadsToPresent picks which threads to
 * show from the thread list, the stopped thread's id and the all-threads-stopped flag. attracts
 * decides whether the stop brings the debugger forward, and isBreakpointStop decides whether it
 * counts as a breakpoint hit.
 */
package com.android.altlang.dap.core.session

import org.eclipse.lsp4j.debug.Thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Which threads a stop shows, whether it brings the debugger forward, and whether it is a breakpoint hit. */
class DapStopPresentationTest {
  /**
   * Builds DAP threads named "t<id>", e.g. threads(1, 2) gives t1 and t2.
   */
  private fun threads(vararg ids: Int) = ids.map { id -> Thread().apply { this.id = id; name = "t$id" } }

  @Test
  fun `the stopped thread is always shown, alone when the others run on`() {
    val present = { stop: Int?, all: Boolean? -> DapStopPresentation.threadsToPresent(threads(1, 2), stop, all).map { it.name } }
    // A missing flag is treated like all threads stopped: both are shown.
    assertEquals(listOf("t1", "t2"), present(2, null))
    // Thread 5 is not in the list, so it is added at the front under a made-up name.
    assertEquals(listOf("Thread 5", "t1", "t2"), present(5, true))
    // When the other threads run on, only the stopped thread is shown.
    assertEquals(listOf("t2"), present(2, false))
    // Without a stopped thread id there is nothing to single out, so all are shown.
    assertEquals(listOf("t1", "t2"), present(null, false))
  }

  @Test
  fun `steps, gotos and transient hits neither attract nor count as breakpoint hits`() {
    // Breakpoints and pauses bring the debugger forward; steps and gotos do not.
    assertTrue(DapStopPresentation.attracts("breakpoint", hitTransient = false))
    assertTrue(DapStopPresentation.attracts("pause", hitTransient = false))
    assertFalse(DapStopPresentation.attracts("step", hitTransient = false))
    assertFalse(DapStopPresentation.attracts("goto", hitTransient = false))
    // A transient hit, such as a run-to-line target, does not bring the debugger forward even with
    // reason "breakpoint".
    assertFalse(DapStopPresentation.attracts("breakpoint", hitTransient = true))
    // "function breakpoint" also counts as a breakpoint hit, not only "breakpoint".
    assertTrue(DapStopPresentation.isBreakpointStop("function breakpoint", hitTransient = false))
    assertFalse(DapStopPresentation.isBreakpointStop("breakpoint", hitTransient = true))
    assertFalse(DapStopPresentation.isBreakpointStop("pause", hitTransient = false))
  }
}
