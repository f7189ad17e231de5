package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.session.DapDebugProcess
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.InlineBreakpointsDisabler

/**
 * Disables inline breakpoints for files whose matching DAP debug processes all lack support for
 * breakpoint locations. Files with no matching session are unaffected.
 */
internal class DapInlineBreakpointsDisabler : InlineBreakpointsDisabler {
  override fun areInlineBreakpointsDisabled(virtualFile: VirtualFile?): Boolean {
    // A null file never disables inline breakpoints.
    val file = virtualFile ?: return false
    val sessions = DapDebugProcess.findForFile(file).toList()
    // One session that supports breakpoint locations keeps inline breakpoints enabled. With no
    // matching session they also stay enabled.
    return sessions.isNotEmpty() && sessions.none { it.supportsBreakpointLocations() }
  }
}
