/*
 * Handles clicks on the module-usages hint: it gets the string back from the payload's smart
 * pointer, looks up its module usages again at click time, and shows them in a popup at the mouse
 * position.
 */
package com.android.altlang.soong.editor.inlay

import com.android.altlang.soong.editor.usages.getModuleUsages
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.InlayActionPayload
import com.intellij.codeInsight.hints.declarative.PsiPointerInlayActionPayload
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.ui.awt.RelativePoint

class BlueprintModuleUsagesInlayActionHandler : InlayActionHandler {
    companion object {
        const val ID = "blueprint.module-usages.inlay.action.handler"
    }

    override fun handleClick(e: EditorMouseEvent, payload: InlayActionPayload) {
        // The payload must be the pointer payload the collector attaches; if the element is null
        // or is no longer a string after edits, the click ends quietly.
        val pointerPayload = payload as PsiPointerInlayActionPayload
        val element = pointerPayload.pointer.element
        if (element !is BlueprintStringExpr) return

        val references = getModuleUsages(element)
        val point = RelativePoint(e.mouseEvent)
        showGotoReferencePopup(references, point, e.editor.component)
    }
}
