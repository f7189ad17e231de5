package com.android.altlang.dap.core.breakpoints

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel

/**
 * Contributor that supplies an extra panel for the DAP line breakpoint properties.
 *
 * Register an implementation through the `com.android.altlang.dap.lineBreakpointPanel` extension
 * point.
 */
interface DapLineBreakpointPanelContributor {
  /** Creates the panel for [project]. */
  fun createPanel(
    project: Project
  ): XBreakpointCustomPropertiesPanel<XLineBreakpoint<DapBreakpointProperties>>

  companion object {
    // Contributors are looked up under this name, so renaming the string changes which
    // registrations are found.
    val EP_NAME: ExtensionPointName<DapLineBreakpointPanelContributor> =
      ExtensionPointName.create("com.android.altlang.dap.lineBreakpointPanel")
  }
}
