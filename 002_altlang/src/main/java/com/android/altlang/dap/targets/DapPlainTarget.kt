package com.android.altlang.dap.targets

/**
 * A plain [DapTarget] value built from its fields. Equality and hashing go by [id] only,
 * so it compares equal to any other [DapTarget] with the same id.
 */
class DapPlainTarget(
    override val id: DapTargetId,
    override val displayName: String,
    override val kind: DapTargetKind,
    override val languageIds: Set<String>,
    override val preferredAdapterId: String? = null,
    override val hostAttributes: Map<String, Any> = emptyMap(),
) : DapTarget {
    /**
     * Any DapTarget with the same id is equal, whatever its class, name, kind or attributes.
     */
    override fun equals(other: Any?): Boolean = other is DapTarget && id == other.id
    /**
     * Hashes by id only, so it agrees with equals.
     */
    override fun hashCode(): Int = id.hashCode()
    override fun toString() = "DapPlainTarget(id=$id, displayName=$displayName, kind=$kind)"
}
