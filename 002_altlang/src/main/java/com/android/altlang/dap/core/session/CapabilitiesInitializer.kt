package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapCapabilities

/**
 * Stores the capabilities from the `initialize` response on [DapDebugProcess]. If capabilities
 * were already set, the new ones are merged with them instead of replacing them.
 */
internal class CapabilitiesInitializer(
    private val process: DapDebugProcess,
) {

    /** Merge [caps] with any capabilities already set, then log a few of the flags. */
    fun initialize(caps: DapCapabilities) {
        // The lock makes the read and write of capabilities one step, so concurrent calls cannot
        // drop each other's merge.
        synchronized(process.capabilitiesLock) {
            val existing = process.capabilities
            // When mergeEvent returns null, the new caps replace the existing ones outright.
            process.capabilities = when (existing) {
                null -> caps
                else -> caps.mergeEvent(existing.raw) ?: caps
            }
        }
        // Logged from caps, the new response, not the merged result.
        process.log.info(
            "start(): initialize OK — confDone=${caps.supportsConfigurationDoneRequest} " +
                "cond=${caps.supportsConditionalBreakpoints} logPts=${caps.supportsLogPoints}",
        )
    }
}
