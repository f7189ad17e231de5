package com.android.altlang.dap.core.symbols

import java.nio.file.Path

/**
 * One resolution attempt, kept as provenance for the resolution result.
 */
sealed interface DapSymbolStep {
    val source: String

    /**
     * Whatever its outcome, a probed step never makes a resolution non-exact; only External does.
     */
    data class Probed(
        override val source: String,
        val candidate: Path,
        val outcome: Outcome,
    ) : DapSymbolStep

    /**
     * A step answered by a source other than a probed candidate; makes a resolution non-exact.
     */
    data class External(override val source: String, val description: String) : DapSymbolStep

    enum class Outcome { MISSING, ID_MISMATCH, NOT_AN_IMAGE, FOUND }
}
