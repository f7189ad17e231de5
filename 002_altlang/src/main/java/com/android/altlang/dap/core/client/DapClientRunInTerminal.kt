/*
 * Forwards runInTerminal arguments to the given handler and returns its response unchanged,
 * suspending until the handler finishes.
 */
package com.android.altlang.dap.core.client

import com.android.altlang.dap.core.reverse.DapRunInTerminalHandler
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse

internal suspend fun runInTerminal(
    handler: DapRunInTerminalHandler,
    args: RunInTerminalRequestArguments
): RunInTerminalResponse {
    return handler.handle(args)
}
