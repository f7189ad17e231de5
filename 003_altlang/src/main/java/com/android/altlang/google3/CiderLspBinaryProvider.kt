/*
 * Builds the command line that launches the language server binary, putting the fixed
 * DEFAULT_OPTIONS first and then one argument per registered CiderLspOption, in extension list
 * order.
 */
package com.android.altlang.google3

import com.intellij.execution.configurations.GeneralCommandLine

internal const val CIDER_LSP_PATH = "/google/bin/releases/cider/ciderlsp/ciderlsp"

internal val DEFAULT_OPTIONS =
    listOf(
        // Sync responses are not forwarded to the IDE.
        "--noforward_sync_responses",
    )

open class CiderLspBinaryProvider {
    protected open fun getOptions(): List<String> {
        return CiderLspOption.EP_NAME.extensionList.map { it.value }
    }

    open fun createCommandLine(): GeneralCommandLine {
        return GeneralCommandLine(CIDER_LSP_PATH)
            .withParameters(DEFAULT_OPTIONS + getOptions())
    }
}
