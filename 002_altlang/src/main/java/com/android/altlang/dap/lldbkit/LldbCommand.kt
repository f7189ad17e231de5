/*
 * Sealed set of parsed LLDB command shapes. Data classes carry the operands taken from the command
 * text. Data objects only mark the command kind. Opaque stands for any command not modelled by the
 * other cases.
 */
package com.android.altlang.dap.lldbkit

/**
 * Structured representation of an LLDB command.
 */
sealed interface LldbCommand {
    data class Setting(
        val verb: String,
        val name: String,
        val operands: List<String>,
    ) : LldbCommand

    data class PlatformSelect(
        val platformName: String?,
        val sysroot: String?,
        val hasExtraOptions: Boolean,
    ) : LldbCommand

    data object PlatformConnect : LldbCommand
    data object TargetCreate : LldbCommand
    data class TargetModulesSearchPathsAdd(val pairs: List<Pair<String, String>>) : LldbCommand
    data class SymbolsAdd(val files: List<String>) : LldbCommand
    data object ProcessLaunch : LldbCommand
    data object Opaque : LldbCommand
}
