/*
 * Exposes requestSetNextStatement as a (VirtualFile, Int) -> Boolean function, passing file and
 * line through and returning its result.
 */
package com.android.altlang.dap.core.session

import com.intellij.openapi.vfs.VirtualFile

internal class SetNextStatementHandler(private val receiver: DapDebugProcess) :
    (VirtualFile, Int) -> Boolean {
    override fun invoke(file: VirtualFile, line: Int): Boolean = receiver.requestSetNextStatement(file, line)
}
