package com.android.altlang.dap.core.run

/**
 * Timeout, in milliseconds, for draining stderr.
 */
private const val STDERR_DRAIN_TIMEOUT_MS = 250L

/**
 * Upper bound on the stderr lines kept.
 */
private const val MAX_STDERR_TAIL_LINES = 20
