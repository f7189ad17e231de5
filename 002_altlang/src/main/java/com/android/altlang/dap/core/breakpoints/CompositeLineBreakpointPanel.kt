/*
 * Combines several custom breakpoint-property panels into one vertical panel. Every load, save and
 * dispose call is forwarded to each child in list order. The composite shows in the popup when at
 * least one child does.
 */
package com.android.altlang.dap.core.breakpoints

import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Объединяет несколько [XBreakpointCustomPropertiesPanel] в один вертикальный блок pop-up деталей брейкпоинта.
 *
 * Каждая вложенная панель получает [loadFrom]/[saveTo] и управление видимостью через [isVisibleOnPopup].
 */
internal class CompositeLineBreakpointPanel(
    private val panels: List<XBreakpointCustomPropertiesPanel<XLineBreakpoint<DapBreakpointProperties>>>,
) : XBreakpointCustomPropertiesPanel<XLineBreakpoint<DapBreakpointProperties>>() {

    /**
     * Built on first access, so the children's components are requested only when the IDE asks for
     * this component; children are stacked top to bottom in list order.
     */
    private val panel: JComponent by lazy {
        JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            panels.forEach { add(it.component) }
        }
    }

    override fun getComponent(): JComponent = panel

    override fun loadFrom(breakpoint: XLineBreakpoint<DapBreakpointProperties>) {
        panels.forEach { it.loadFrom(breakpoint) }
    }

    override fun saveTo(breakpoint: XLineBreakpoint<DapBreakpointProperties>) {
        panels.forEach { it.saveTo(breakpoint) }
    }

    /**
     * With an empty panel list this returns false, so the composite is hidden.
     */
    override fun isVisibleOnPopup(breakpoint: XLineBreakpoint<DapBreakpointProperties>): Boolean =
        panels.any { it.isVisibleOnPopup(breakpoint) }

    override fun dispose() {
        panels.forEach { it.dispose() }
    }
}
