/*
 * Checks the policy for what stopping a session does to the debuggee. defaultFor picks it from the
 * request kind and the execution platform. DapSessionTeardown.effectivePolicy then keeps that
 * choice only where the adapter's Support allows it and otherwise falls back to LEAVE_RUNNING.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.session.DapDetachPolicy.KILL
import com.android.altlang.dap.core.session.DapDetachPolicy.LEAVE_RUNNING
import com.android.altlang.dap.core.session.DapDetachPolicy.SUSPEND
import com.android.altlang.dap.core.session.DapRequestKind.ATTACH
import com.android.altlang.dap.core.session.DapRequestKind.LAUNCH
import com.android.altlang.dap.core.session.DapSessionTeardown.Support
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** What stopping a session does to the debuggee, by request kind, platform and the adapter's capabilities. */
class DapDetachPolicyTest {
  @Test
  fun `a launched program is killed, an attached or device process is left running`() {
    // A device platform: even a launched process on it is left running.
    val device = DapExecutionPlatform.Device("serial", "adb", "android", "arm64")
    assertEquals(listOf(KILL, LEAVE_RUNNING, LEAVE_RUNNING), listOf(
      DapDetachPolicy.defaultFor(LAUNCH, DapExecutionPlatform.localHost()),
      DapDetachPolicy.defaultFor(ATTACH, DapExecutionPlatform.localHost()),
      DapDetachPolicy.defaultFor(LAUNCH, device),
    ))
  }

  @Test
  fun `killing an attached process or suspending needs the adapter's support, else it is left running`() {
    // Support() with no flags set stands for an adapter that advertises neither terminating nor
    // suspending the debuggee.
    val none = Support()
    // Killing a launched program needs no capability, presumably through disconnect's default.
    assertEquals(KILL, DapSessionTeardown.effectivePolicy(KILL, LAUNCH, none))
    // Killing an attached process needs supportsTerminateDebuggee; without it the process is left
    // running.
    assertEquals(LEAVE_RUNNING, DapSessionTeardown.effectivePolicy(KILL, ATTACH, none))
    assertEquals(KILL, DapSessionTeardown.effectivePolicy(KILL, ATTACH, Support(supportsTerminateDebuggee = true)))
    // Suspending needs supportsSuspendDebuggee and, without it, falls back to leaving the process
    // running, not to killing it.
    assertEquals(LEAVE_RUNNING, DapSessionTeardown.effectivePolicy(SUSPEND, ATTACH, none))
    assertEquals(SUSPEND, DapSessionTeardown.effectivePolicy(SUSPEND, ATTACH, Support(supportsSuspendDebuggee = true)))
  }
}
