package com.android.altlang.dap.tabkit

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.ui.content.Content
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Attaches a tab to an engine's debugger UI.
 *
 * What differs per engine is only the tab's [component], [displayName] and [icon].
 */
object DapDebuggerTab {

    /**
     * Add [component] as a non-closeable tab titled [displayName] to [ui].
     *
     * [contentId] identifies the tab in RunnerLayoutUi.
     */
    fun register(
        ui: RunnerLayoutUi,
        contentId: String,
        displayName: String,
        icon: Icon,
        component: JComponent,
        toFocus: JComponent = component,
    ): Content {
        // A non-closeable tab cannot be dismissed by the user; toFocus defaults to the tab's own
        // component.
        val content = ui.createContent(contentId, component, displayName, icon, toFocus).apply {
            isCloseable = false
        }
        ui.addContent(content)
        // The created Content is returned so the caller can later select or remove the tab.
        return content
    }
}
