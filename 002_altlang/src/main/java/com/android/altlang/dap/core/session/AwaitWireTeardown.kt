/*
 * Suspending DapDebugProcess extension that passes its DapDetachPolicy straight to
 * runWireTeardown.
 */
package com.android.altlang.dap.core.session

internal suspend fun DapDebugProcess.awaitWireTeardown(policy: DapDetachPolicy) {
    runWireTeardown(policy)
}
