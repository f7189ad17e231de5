/*
 * Passes startDebugging arguments straight to the supplied suspending handler, which returns
 * nothing.
 */
package com.android.altlang.dap.core.client

import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments

internal suspend fun startDebugging(
    handler: suspend (StartDebuggingRequestArguments) -> Unit,
    args: StartDebuggingRequestArguments
) {
    handler(args)
}
