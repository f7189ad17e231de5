/*
 * Handles a click on a module-usages inlay hint. The hint's PSI pointer is resolved to a string
 * expression, module usages are collected in a non-blocking read action on the application
 * executor pool, and the results are then shown in a go-to-reference popup at the mouse position,
 * back on the UI thread.
 */
package com.android.altlang.soong.editor.inlay

import com.android.altlang.soong.editor.usages.getModuleUsages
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
class BlueprintModuleUsagesInlayActionHandler : InlayActionHandler {
  override fun handleClick(e: EditorMouseEvent, payload: InlayActionPayload) {
    // The payload cast is unchecked. If the pointer's element no longer exists or is not a
    // BlueprintStringExpr, the click is ignored without a message.
    val element = ((payload as PsiPointerInlayActionPayload).pointer.element as? BlueprintStringExpr) ?: return

    // The usage search runs inside a non-blocking read action so it stays off the UI thread. The
    // read action may be restarted if a write action intervenes.
    ReadAction.nonBlocking(Callable { getModuleUsages(element) })
      .finishOnUiThread(ModalityState.defaultModalityState()) { fileReferences ->
        showGotoReferencePopup(fileReferences, RelativePoint(e.mouseEvent), e.editor.component)
      }.submit(AppExecutorUtil.getAppExecutorService())
  }

  companion object {
    const val ID = "blueprint.module-usages.inlay.action.handler"
  }
}
