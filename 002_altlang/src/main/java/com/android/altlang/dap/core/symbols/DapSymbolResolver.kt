package com.android.altlang.dap.core.symbols

/**
 * The return type is non-null, so a miss shows as hasSymbols false.
 */
interface DapSymbolResolver {
    /**
     * Resolves debug info for [image], recording the steps that were tried.
     */
    fun resolve(image: DapImageRef): DapSymbolResolution
}
