package com.android.altlang.dap.targets

/** Identity of a target: the provider that owns it + its identifying value. */
data class DapTargetId(val providerId: String, val key: String)
