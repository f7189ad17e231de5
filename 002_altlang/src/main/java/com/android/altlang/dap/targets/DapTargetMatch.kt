package com.android.altlang.dap.targets

/** A resolved selection plus how sure the match is. */
data class DapTargetMatch(val selection: DapTargetSelection, val confidence: Confidence) {
  /**
   * Declared weakest first; enum comparison follows declaration order, so reordering changes which
   * match ranks higher.
   */
  enum class Confidence {
    POSSIBLE,
    LIKELY,
    EXACT,
  }
}
