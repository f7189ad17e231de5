/*
 * Adapts DapDebugProcess.debugs into a VirtualFile predicate that returns its result unchanged.
 */
package com.android.altlang.dap.core.session

import com.intellij.openapi.vfs.VirtualFile

internal class DebugsFileCheck(private val receiver: DapDebugProcess) :
    (VirtualFile) -> Boolean {
    override fun invoke(file: VirtualFile): Boolean = receiver.debugs(file)
}
