/*
 * Handles a click on the inlay hint for other source-file references. It follows the same path as
 * the module-usages handler: resolve the pointer, search in a non-blocking read action on the
 * application pool, then open a go-to-reference popup on the UI thread at the click position. Only
 * the lookup function differs.
 */
package com.android.altlang.soong.editor.inlay

import com.android.altlang.soong.editor.usages.getOtherSourceFileReferences
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.InlayActionPayload
import com.intellij.codeInsight.hints.declarative.PsiPointerInlayActionPayload
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.Callable

@Suppress("UnstableApiUsage")
class BlueprintOtherUsagesInlayActionHandler : InlayActionHandler {
  override fun handleClick(e: EditorMouseEvent, payload: InlayActionPayload) {
    // A stale pointer, or an element of any other type, ends the handler quietly. Any other
    // payload type makes this cast throw.
    val element = ((payload as PsiPointerInlayActionPayload).pointer.element as? BlueprintStringExpr) ?: return

    ReadAction.nonBlocking(Callable { getOtherSourceFileReferences(element) })
      .finishOnUiThread(ModalityState.defaultModalityState()) { fileReferences ->
        showGotoReferencePopup(fileReferences, RelativePoint(e.mouseEvent), e.editor.component)
      }.submit(AppExecutorUtil.getAppExecutorService())
  }

  companion object {
    const val ID = "blueprint.other-usages.inlay.action.handler"
  }
}
