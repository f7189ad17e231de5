/*
 * Reduces an adapter breakpoint reply to what the IDE shows: a verified flag and, for unverified
 * breakpoints, a message.
 */
package com.android.altlang.dap.core.breakpoints

import org.eclipse.lsp4j.debug.Breakpoint

/**
 * Представляет пользователю данные о БП.
 */

data class DapBreakpointPresentation(
    val verified: Boolean,
    val errorMessage: String?,
) {
    companion object {
        const val DEFAULT_UNVERIFIED_MESSAGE = "Unverified by adapter"

        /**
         * Example: an unverified reply with message " " becomes (false, "Unverified by adapter");
         * a verified reply drops any message.
         */
        fun forResponse(response: Breakpoint): DapBreakpointPresentation =
            if (response.isVerified) {
                DapBreakpointPresentation(verified = true, errorMessage = null)
            } else {
                DapBreakpointPresentation(
                    verified = false,
                    errorMessage = response.message
                        ?.takeIf { it.isNotBlank() }
                        ?: DEFAULT_UNVERIFIED_MESSAGE,
                )
            }
    }
}
