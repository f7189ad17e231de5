package com.android.altlang.dap.targets

/** A configuration dimension of a target. */
data class DapTargetAxis(val id: String, val displayName: String, val values: List<DapAxisValue>?, val default: String?)
