package com.android.altlang.dap.targets

/**
 * One selectable value on an axis.
 */
data class DapAxisValue(
    val id: String,
    val displayName: String,
    val available: Boolean = true,
)
