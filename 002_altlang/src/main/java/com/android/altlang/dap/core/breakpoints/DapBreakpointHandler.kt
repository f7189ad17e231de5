/*
 * Connects IDE breakpoint events to DapBreakpointSync. Line breakpoints in files accepted by
 * handlesFile, and function breakpoints of DapFunctionBreakpointType, are passed to the sync to be
 * set or removed. applyAdapterResponse turns the adapter's reply for one breakpoint into the IDE's
 * verified or invalid mark.
 */
package com.android.altlang.dap.core.breakpoints

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.eclipse.lsp4j.debug.Breakpoint

/**
 * Предоставляет в IDE хендлеры для управления BP.
 */

class DapBreakpointHandler(
    private val sync: DapBreakpointSync,
    private val handlesFile: (VirtualFile) -> Boolean,
    breakpointTypeClass: Class<out XBreakpointType<XLineBreakpoint<*>, *>>,
) : XBreakpointHandler<XLineBreakpoint<*>>(breakpointTypeClass) {

    override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
        // Breakpoints whose file cannot be resolved, or that handlesFile rejects, never reach
        // sync.set.
        if (!handles(breakpoint)) return
        sync.set(breakpoint)
    }

    override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
        // A breakpoint without a file URL is ignored.
        val url = breakpoint.fileUrl ?: return
        val file = VirtualFileManager.getInstance().findFileByUrl(url)
        // Unlike registration, a file that no longer resolves still goes to sync.remove; only a
        // resolved file that handlesFile rejects is skipped.
        if (file != null && !handlesFile(file)) return
        sync.remove(breakpoint)
    }

    private fun handles(breakpoint: XLineBreakpoint<*>): Boolean {
        val file = breakpoint.fileUrl
            ?.let { VirtualFileManager.getInstance().findFileByUrl(it) }
            ?: return false
        return handlesFile(file)
    }
}

/**
 * Hands function breakpoints to [sync], which sends them with `setFunctionBreakpoints`.
 */
internal class DapFunctionBreakpointHandler(
    private val sync: DapBreakpointSync,
) : XBreakpointHandler<XBreakpoint<DapFunctionBreakpointProperties>>(DapFunctionBreakpointType::class.java) {

    override fun registerBreakpoint(breakpoint: XBreakpoint<DapFunctionBreakpointProperties>) = sync.setFunction(breakpoint)

    override fun unregisterBreakpoint(breakpoint: XBreakpoint<DapFunctionBreakpointProperties>, temporary: Boolean) =
        sync.removeFunction(breakpoint)
}

/**
 * An unverified breakpoint is marked invalid with the adapter's message, or with the default text
 * when that message is missing or blank.
 */
fun applyAdapterResponse(session: XDebugSession, breakpoint: XLineBreakpoint<*>, response: Breakpoint) {
    val presentation = DapBreakpointPresentation.forResponse(response)
    if (presentation.verified) {
        session.setBreakpointVerified(breakpoint)
    } else {
        session.setBreakpointInvalid(breakpoint, presentation.errorMessage)
    }
}
