/*
 * Builds the initialize request arguments sent to a debug adapter, with one variant for debugging
 * and one for plain runs. Both start from base, which fixes the shared settings and uses the
 * profile id as the adapter id. Each variant then overrides flags inside apply, so its values
 * replace those from base.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.language.DapLanguageProfile
import org.eclipse.lsp4j.debug.InitializeRequestArguments

object DapInitializeArgs {
    private const val DEFAULT_DEBUG_CLIENT_ID = "dap.intellij.debug"
    private const val DEFAULT_RUN_CLIENT_ID = "dap.intellij.run"
    private const val DEBUG_CLIENT_NAME = "IntelliJ DAP"
    private const val RUN_CLIENT_NAME = "IntelliJ DAP (Run)"

    internal fun debug(
        profile: DapLanguageProfile,
        clientId: String = DEFAULT_DEBUG_CLIENT_ID,
        runInTerminalAdvertised: Boolean = false,
        startDebuggingAdvertised: Boolean = false,
    ): InitializeRequestArguments =
        base(clientId, DEBUG_CLIENT_NAME, profile.id).apply {
            // Reverse requests from the adapter are advertised only when the caller passes true,
            // because both parameters default to false.
            supportsRunInTerminalRequest = runInTerminalAdvertised
            supportsStartDebuggingRequest = startDebuggingAdvertised
            supportsVariableType = true
            // Overrides the false set in base, and memory events are enabled together with memory
            // references.
            supportsMemoryReferences = true
            supportsMemoryEvent = true
        }

    internal fun run(
        profile: DapLanguageProfile,
        clientId: String = DEFAULT_RUN_CLIENT_ID,
    ): InitializeRequestArguments =
        base(clientId, RUN_CLIENT_NAME, profile.id).apply {
            supportsRunInTerminalRequest = false
            supportsStartDebuggingRequest = false
            supportsVariableType = false
        }

    // Common arguments: plain path format, 1-based lines and columns, variable paging on;
    // memory references, progress reporting, invalidated and memory events off unless a caller enables them.
    private fun base(
        clientId: String,
        clientName: String,
        adapterId: String,
    ): InitializeRequestArguments =
        InitializeRequestArguments().apply {
            this.clientID = clientId
            this.clientName = clientName
            this.adapterID = adapterId
            // In the Debug Adapter Protocol, "path" means native file paths rather than URIs.
            pathFormat = "path"
            linesStartAt1 = true
            columnsStartAt1 = true
            supportsVariablePaging = true
            supportsMemoryReferences = false
            supportsProgressReporting = false
            supportsInvalidatedEvent = false
            supportsMemoryEvent = false
        }
}
