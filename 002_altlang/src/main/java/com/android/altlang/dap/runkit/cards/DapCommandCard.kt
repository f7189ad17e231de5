package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.core.session.DapRequestKind

/**
 * Descriptor for one built-in command card: its [canonicalCommand] and the [defaultPhaseKey] of the
 * phase it belongs to, on top of the [DapCardDescriptor] metadata.
 */
data class DapCommandCard(
  override val id: String,
  override val title: String,
  override val description: String,
  override val category: DapCardCategory,
  override val requestKinds: Set<DapRequestKind> = setOf(DapRequestKind.LAUNCH, DapRequestKind.ATTACH),
  val canonicalCommand: String,
  val defaultPhaseKey: String,
) : DapCardDescriptor
