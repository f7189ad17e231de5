/*
 * These helpers resolve a line breakpoint's file URL to a virtual file or to a plain path. Both
 * return null when the breakpoint has no URL.
 */
package com.android.altlang.dap.core.breakpoints

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint

fun XLineBreakpoint<*>.fileVirtualFile(): VirtualFile? {
    val url = fileUrl ?: return null
    return VirtualFileManager.getInstance().findFileByUrl(url)
}

fun XLineBreakpoint<*>.filePath(): String? {
    val url = fileUrl ?: return null
    return VirtualFileManager.extractPath(url)
}
