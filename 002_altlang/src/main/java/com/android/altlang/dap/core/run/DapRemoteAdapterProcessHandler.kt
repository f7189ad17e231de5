package com.android.altlang.dap.core.run

/**
 * [DapAdapterProcessHandler] for a remote DAP adapter reached through a [DapTransportBlueprint].
 *
 * There is no local adapter process, so ending the adapter only reports termination.
 *
 * @param transportBlueprint the transport configuration for connecting to the DAP adapter server.
 * @param adapterId optional adapter id.
 */
class DapRemoteAdapterProcessHandler @JvmOverloads constructor(
    override val transportBlueprint: DapTransportBlueprint,
    override val adapterId: String? = null,
) : DapAdapterProcessHandler() {

    /**
     * Reports exit code 0 because there is no local process whose real exit status could be read.
     */
    override fun endAdapter() {
        notifyProcessTerminated(0)
    }
}
