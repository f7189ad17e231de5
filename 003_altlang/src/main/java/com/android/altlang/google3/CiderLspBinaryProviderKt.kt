package com.android.altlang.google3

/**
 * Absolute executable path, handed directly to GeneralCommandLine.
 */
internal const val CIDER_LSP_PATH = "/google/bin/releases/cider/ciderlsp/ciderlsp"

internal val DEFAULT_OPTIONS =
    listOf(
        // Sync responses are not forwarded to the IDE.
        "--noforward_sync_responses",
    )
