package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.language.DapLanguageProfile

object DapLaunchArgs {
    // Profile defaults for the request kind, with the given overrides taking precedence.
    fun mergeDefaults(profile: DapLanguageProfile, kind: DapRequestKind, overrides: Map<String, Any?>): Map<String, Any?> {
        val defaults = profile.defaultRequestArgs(kind)
        // Returns a copy, so the result never shares the caller's map.
        if (defaults.isEmpty()) return overrides.toMap()
        // Override keys win, and a null override replaces the default.
        return defaults + overrides
    }
}
