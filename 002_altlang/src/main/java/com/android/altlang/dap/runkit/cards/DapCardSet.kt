package com.android.altlang.dap.runkit.cards

/**
 * The cards a module offers a dispatcher: the launch phases, the command cards under them, and any
 * editor fragments they contribute, plus an optional title for the group. [EMPTY] is a set with
 * nothing in it.
 *
 * [groupTitle] is the human name for the block's cards; null when the module names none.
 *
 * [tokens] is the debugger's own launch tokens. A module with an editable token supplies a
 * [DapLaunchToken] for it.
 *
 * [scopes] is the debugger's run scopes. A module with more than one kind of program or target
 * supplies a [DapLaunchScope] for each.
 */
data class DapCardSet(
  val phases: List<DapCommandPhase>,
  val cards: List<DapCardDescriptor>,
  val editors: List<DapEditorContribution> = emptyList(),
  val groupTitle: String? = null,
  val tokens: List<DapLaunchToken> = emptyList(),
  val scopes: List<DapLaunchScope> = emptyList(),
) {
  /**
   * groupTitle is not checked, so a set holding only a title still counts as empty.
   */
  fun isEmpty(): Boolean =
    phases.isEmpty() && cards.isEmpty() && editors.isEmpty() && tokens.isEmpty() && scopes.isEmpty()

  companion object {
    // Built from the defaults, so every list is empty and groupTitle is null, and isEmpty()
    // returns true for it.
    val EMPTY = DapCardSet(emptyList(), emptyList())
  }
}
