package com.android.altlang.dap.core.symbols

import java.nio.file.Path

/**
 * Outcome of resolving an object file to debug info, with the steps that were tried.
 */
data class DapSymbolResolution(
    /** The file given to the resolver. */
    val objectFile: Path?,
    /** Whether [objectFile] itself carries debuginfo. */
    val objectFileHasDebugInfo: Boolean,
    /** A separate symbol file, if one was found. */
    val symbolFile: Path?,
    val steps: List<DapSymbolStep>,
    /** Build-id of the module, if known. */
    val buildId: String? = null,
) {
    /** True when no step was answered by an external source. */
    val exact: Boolean get() = steps.none { it is DapSymbolStep.External }

    /** True when a symbol file was found or the object file carries debug info itself. */
    val hasSymbols: Boolean get() = symbolFile != null || objectFileHasDebugInfo
}
