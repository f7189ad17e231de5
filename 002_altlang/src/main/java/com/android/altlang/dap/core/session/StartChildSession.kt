/*
 * Suspending DapDebugProcess extension that hands StartDebugging request arguments to
 * openChildSession.
 */
package com.android.altlang.dap.core.session

import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments

internal suspend fun DapDebugProcess.startChildSession(args: StartDebuggingRequestArguments) {
    openChildSession(args)
}
