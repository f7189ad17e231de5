package com.android.altlang.dap.core.reverse

import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse

/**
 * Callback for reverse `runInTerminal` requests.
 *
 * **Trust boundary:** [RunInTerminalRequestArguments.args] come from the debug adapter (and
 * ultimately any program it launches). Implementations must treat them as **untrusted / tainted**
 * — not user-approved commands. Do not silently execute them in a shell. The returned
 * [RunInTerminalResponse] (success, processId, shellProcessId) is what the adapter sees.
 */
public interface DapRunInTerminalHandler {
    /**
     * Being suspend, an implementation can wait for the user to approve the untrusted args before
     * producing the response the adapter receives.
     */
    public suspend fun handle(args: RunInTerminalRequestArguments): RunInTerminalResponse
}
