package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.core.session.DapRequestKind

/**
 * Base contract for a card descriptor.
 *
 * Implementations are [DapCommandCard] and [DapPropertyCard].
 */
sealed interface DapCardDescriptor {
  /** Stable, unique id for this card. */
  val id: String

  /** Display title of the card. */
  val title: String

  /** Short description of the card. */
  val description: String

  /** The group/category this card falls under. */
  val category: DapCardCategory

  /** Which request kinds this card applies to (launch, attach, etc.). */
  val requestKinds: Set<DapRequestKind>
}
