package com.android.altlang.dap.core.frames

/**
 * Wiring threaded into the value tree so values can offer inline editing through `setExpression`.
 *
 * @property isSupported whether `setExpression` may be used.
 * @property frameId the id of the frame to evaluate in; null when no frame is selected.
 */
data class DapSetExpressionSupport(val isSupported: Boolean, val frameId: Int?) {
    /**
     * This is a shared default. Because this is a data class, any instance with the same values
     * equals it.
     */
    companion object {
        /** Inert wiring (no `setExpression`). */
        val DISABLED = DapSetExpressionSupport(isSupported = false, frameId = null)
    }
}
