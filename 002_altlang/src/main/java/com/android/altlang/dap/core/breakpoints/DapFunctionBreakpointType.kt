/*
 * Defines a breakpoint kind keyed by a function name the user types rather than by a source line.
 * When the user adds one, addBreakpoint shows an input dialog and trims the answer. It stores the
 * name in a fresh properties object and registers that object with the project's breakpoint
 * manager inside a write action. getDisplayText later shows the stored name, and the custom panel
 * reads and writes the hit condition on the same properties object.
 */
package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.DapBundle
import com.android.altlang.dap.core.evaluation.DapEditorsProvider
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Function breakpoints are identified by a function name entered by the user rather than by a
 * source location.
 */
internal class DapFunctionBreakpointType :
  XBreakpointType<XBreakpoint<DapFunctionBreakpointProperties>, DapFunctionBreakpointProperties>(
    ID, DapBundle.message("dap.function.breakpoint.type.name")
  ) {

  private companion object {
    /**
     * The ID is passed to the superclass constructor as this breakpoint type's identifier.
     */
    private const val ID: String = "dap-function"
    /**
     * Both strings are getters, so the bundle is looked up on every access rather than once.
     */
    private val title: String get() = DapBundle.message("dap.function.breakpoint.title")
    private val message: String get() = DapBundle.message("dap.function.breakpoint.message")
  }

  override fun getEnabledIcon(): Icon = AllIcons.Debugger.Db_method_breakpoint
  override fun getDisabledIcon(): Icon = AllIcons.Debugger.Db_disabled_method_breakpoint
  override fun getMutedEnabledIcon(): Icon = AllIcons.Debugger.Db_muted_method_breakpoint
  override fun getMutedDisabledIcon(): Icon = AllIcons.Debugger.Db_muted_disabled_method_breakpoint
  override fun getSuspendNoneIcon(): Icon = AllIcons.Debugger.Db_no_suspend_method_breakpoint
  override fun getInactiveDependentIcon(): Icon = AllIcons.Debugger.Db_dep_method_breakpoint

  override fun createProperties(): DapFunctionBreakpointProperties = DapFunctionBreakpointProperties()

  /**
   * Null properties, a null name and a blank name all yield an empty string; a name of "   "
   * displays as "".
   */
  override fun getDisplayText(breakpoint: XBreakpoint<DapFunctionBreakpointProperties>): String =
    breakpoint.properties?.functionName?.takeIf { it.isNotBlank() } ?: ""

  /** Function breakpoints are created from an input dialog, so the add button is offered. */
  override fun isAddBreakpointButtonVisible(): Boolean = true

  /**
   * A new provider is built on every call, whatever the breakpoint or project.
   */
  override fun getEditorsProvider(
    breakpoint: XBreakpoint<DapFunctionBreakpointProperties>,
    project: Project,
  ): XDebuggerEditorsProvider = DapEditorsProvider(null)

  override fun createCustomPropertiesPanel(
    project: Project,
  ): XBreakpointCustomPropertiesPanel<XBreakpoint<DapFunctionBreakpointProperties>> {
    // The two lambdas bind the generic panel to this type's hitCondition field.
    return DapHitConditionPanel(
      getHitCondition = { it.hitCondition },
      setHitCondition = { properties, value -> properties.hitCondition = value },
    )
  }

  /** Prompts for a function name and registers a breakpoint on it with the breakpoint manager. */
  override fun addBreakpoint(
    project: Project,
    parentComponent: JComponent?,
  ): XBreakpoint<DapFunctionBreakpointProperties>? {
    // A cancelled dialog returns null, and whitespace-only input is dropped, so both return null
    // without adding a breakpoint; "  foo " becomes "foo".
    val functionName = Messages.showInputDialog(project, message, title, Messages.getQuestionIcon())
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
      ?: return null
    val properties = DapFunctionBreakpointProperties().apply { this.functionName = functionName }
    // The breakpoint manager is changed inside a write action, and the breakpoint it creates is
    // returned to the caller.
    return runWriteAction {
      XDebuggerManager.getInstance(project).breakpointManager.addBreakpoint(this, properties)
    }
  }
}
