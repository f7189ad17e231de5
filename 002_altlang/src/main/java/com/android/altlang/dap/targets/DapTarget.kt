package com.android.altlang.dap.targets

/**
 * A debuggable entity, held as a plain value.
 */
interface DapTarget {
    /**
     * Equality and hashing in DapPlainTarget use only this id, so it must identify the target.
     */
    val id: DapTargetId
    val displayName: String
    val kind: DapTargetKind

    /**
     * The language ids this target participates in.
     */
    val languageIds: Set<String>

    /** Optional preferred adapter id; null by default. */
    val preferredAdapterId: String? get() = null

    /**
     * Host-specific data captured when the target was built; empty by default.
     */
    val hostAttributes: Map<String, Any?> get() = emptyMap()
}
