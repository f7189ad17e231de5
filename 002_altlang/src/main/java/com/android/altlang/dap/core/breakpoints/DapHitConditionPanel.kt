package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.DapBundle
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel
import javax.swing.JComponent

/**
 * A breakpoint properties panel exposing the breakpoint's hit condition.
 *
 * The getter and setter are supplied by each breakpoint type; the panel is otherwise generic over
 * the breakpoint type.
 */
internal class DapHitConditionPanel<B : XBreakpoint<P>, P : XBreakpointProperties<P>>(
  private val getHitCondition: (P) -> String,
  private val setHitCondition: (P, String) -> Unit,
) : XBreakpointCustomPropertiesPanel<B>() {

  private val field: JBTextField =
    JBTextField().apply {
      getEmptyText().text = DapBundle.message("dap.hit.condition.placeholder")
      toolTipText = DapBundle.message("dap.hit.condition.tooltip")
    }

  /**
   * The panel is built once per instance, and getComponent always returns that same component.
   */
  private val component: DialogPanel = panel {
    row(DapBundle.message("dap.hit.condition.label")) { cell(field).columns(18) }
  }

  override fun getComponent(): JComponent = component

  override fun loadFrom(breakpoint: B) {
    // A breakpoint without properties loads as an empty field.
    field.text = breakpoint.properties?.let(getHitCondition).orEmpty()
  }

  override fun saveTo(breakpoint: B) {
    // Text is trimmed before saving, so whitespace-only input is stored as an empty string.
    // Without properties nothing is saved.
    breakpoint.properties?.let { setHitCondition(it, field.text.trim()) }
  }

  /** Show this panel in the breakpoint popup only when a hit condition is set. */
  override fun isVisibleOnPopup(breakpoint: B): Boolean =
    !breakpoint.properties?.let(getHitCondition).isNullOrBlank()
}
