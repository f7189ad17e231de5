/*
 * Builds and shows a searchable popup of Blueprint string references, where each entry moves the
 * editor to the place where that reference appears.
 */
package com.android.altlang.soong.editor.inlay

import com.android.altlang.soong.BlueprintFileType
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.ext.soongCanonicalModuleReference
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import java.awt.Component

/**
 * Displays a popup with the clickable list of references.
 * If there are none, it does nothing.
 */
fun showGotoReferencePopup(references: List<BlueprintStringExpr>,
                           at: RelativePoint, component: Component) {
    if (references.isEmpty()) return

    // The project comes from the first reference, so every entry opens in that project; the empty
    // check above makes sure index 0 exists.
    val project = references[0].project

    val actionGroup = DefaultActionGroup()
    for (reference in references) {
        val pathString = reference.soongCanonicalModuleReference()
        // Each loop pass binds a fresh reference, so every action goes to its own entry; the label
        // is the reference's canonical module path.
        val action = object : AnAction(
            /* text = */ pathString,
            /* description = */ null,
            /* icon = */ BlueprintFileType.Util.fileType.icon,
        ) {
            override fun actionPerformed(e: AnActionEvent) {
                val descriptor = OpenFileDescriptor(
                    project,
                    reference.containingFile.virtualFile,
                    reference.textOffset,
                )
                // Opens the containing file at the reference's text offset and asks for focus on
                // the editor.
                descriptor.navigate(true)
            }
        }

        actionGroup.add(action)
    }

    // Speed search lets the user filter entries by typing; the data context comes from the clicked
    // component.
    val popup = JBPopupFactory.getInstance()
        .createActionGroupPopup(
            /* title = */ null,
            /* actionGroup = */ actionGroup,
            /* dataContext = */ DataManager.getInstance().getDataContext(component),
            /* aid = */ JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
            /* showDisabledActions = */ true,
        )
    popup.show(at)
}
