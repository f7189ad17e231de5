package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.core.session.DapRequestKind

/**
 * A [DapCardDescriptor] that represents a single launch-template entry: the
 * template [key] with its [activeValue], plus an optional [inactiveValue].
 */
data class DapPropertyCard(
    override val id: String,
    override val title: String,
    override val description: String,
    override val category: DapCardCategory,
    override val requestKinds: Set<DapRequestKind> = setOf(DapRequestKind.LAUNCH),
    val key: String,
    val activeValue: Any,
    val inactiveValue: Any? = null,
) : DapCardDescriptor
