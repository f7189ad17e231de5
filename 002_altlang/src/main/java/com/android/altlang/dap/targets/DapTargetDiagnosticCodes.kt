package com.android.altlang.dap.targets

/** Provider-neutral symbol/setup diagnostic codes, matched exactly. */
object DapTargetDiagnosticCodes {
  /**
   * Matching is exact, so editing either string changes which codes isMissingSymbolsCode accepts.
   */
  const val SYMBOLS_MISSING: String = "symbols.missing"
  const val BUILD_ID_INDEX_MISSING: String = "build-id-index-missing"

  /** True iff [code] is a missing-symbols/setup code. */
  fun isMissingSymbolsCode(code: String): Boolean =
    code == SYMBOLS_MISSING || code == BUILD_ID_INDEX_MISSING
}
