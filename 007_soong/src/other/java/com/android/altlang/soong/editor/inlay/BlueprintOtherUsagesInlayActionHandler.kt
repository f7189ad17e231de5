/*
 * Handles clicks on the other-usages hint: it gets the string back from the smart pointer,
 * recomputes its references in other source files, and lists them in a popup at the mouse
 * position.
 */
package com.android.altlang.soong.editor.inlay

import com.android.altlang.soong.editor.usages.getOtherSourceFileReferences
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.InlayActionPayload
import com.intellij.codeInsight.hints.declarative.PsiPointerInlayActionPayload
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.ui.awt.RelativePoint

class BlueprintOtherUsagesInlayActionHandler : InlayActionHandler {
    companion object {
        /**
         * Must match the handlerId set on the collector's other-usages hint, since that ID is how
         * a click on that hint reaches this class.
         */
        const val ID = "blueprint.other-usages.inlay.action.handler"
    }

    override fun handleClick(e: EditorMouseEvent, payload: InlayActionPayload) {
        val pointerPayload = payload as PsiPointerInlayActionPayload
        val element = pointerPayload.pointer.element
        if (element !is BlueprintStringExpr) return

        val references = getOtherSourceFileReferences(element)
        val point = RelativePoint(e.mouseEvent)
        showGotoReferencePopup(references, point, e.editor.component)
    }
}
