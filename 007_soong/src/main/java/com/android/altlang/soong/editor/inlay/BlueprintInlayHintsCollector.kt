/*
 * Adds inline hints after Blueprint string expressions that count the places referring to them:
 * one hint for module usages and one for usages in other source files. Each helper returns early
 * unless the element is a BlueprintStringExpr with a non-empty reference list. Each hint carries a
 * smart pointer to the string and a handler ID, so a click goes to the matching action handler,
 * which looks the references up again and shows them in a popup.
 */
package com.android.altlang.soong.editor.inlay

import com.android.altlang.soong.editor.usages.getModuleUsages
import com.android.altlang.soong.editor.usages.getOtherSourceFileReferences
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.intellij.codeInsight.hints.declarative.HintColorKind
import com.intellij.codeInsight.hints.declarative.HintFontSize
import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.HintMarginPadding
import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.PsiPointerInlayActionPayload
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.psi.PsiElement
import com.intellij.psi.createSmartPointer

object BlueprintInlayHintsCollector : SharedBypassCollector {
    private fun collectModuleUsages(element: PsiElement, sink: InlayTreeSink) {
        // Only run this on strings
        if (element !is BlueprintStringExpr) return

        val refs = getModuleUsages(element)
        if (refs.isEmpty()) return

        val hintFormat = HintFormat(
            colorKind = HintColorKind.Default,
            fontSize = HintFontSize.ABitSmallerThanInEditor,
            horizontalMarginPadding = HintMarginPadding.OnlyPadding
        )

        // The plural is used for any count above one: a size of 1 gives "1 Usage" and a size of 3
        // gives "3 Usages"; zero never gets here because of the early return.
        val hintText = buildString {
            append(refs.size.toString())
            append(" Usage")
            if (refs.size > 1) {
                append('s')
            }
        }

        // The hint sits at the string's end offset, tied to the text before it; the smart pointer
        // lets the click handler find the element again after edits, and the ID selects
        // BlueprintModuleUsagesInlayActionHandler.
        sink.addPresentation(
            position = InlineInlayPosition(element.textRange.endOffset, true),
            payloads = null,
            hintFormat = hintFormat,
        ) {
            text(hintText, InlayActionData(
                payload = PsiPointerInlayActionPayload(element.createSmartPointer()),
                handlerId = BlueprintModuleUsagesInlayActionHandler.ID
            ))
        }
    }

    private fun collectOtherUsages(element: PsiElement, sink: InlayTreeSink) {
        // Only run this on strings
        if (element !is BlueprintStringExpr) return

        val references = getOtherSourceFileReferences(element)
        val size = references.size
        if (size == 0) return

        // Same plural rule as the module hint, with "Other" added so the two hints at one offset
        // can be told apart.
        val hintText = buildString {
            append(size.toString())
            append(" Other Usage")
            if (size > 1) {
                append('s')
            }
        }

        val hintFormat = HintFormat(
                    colorKind = HintColorKind.Default,
                    fontSize = HintFontSize.ABitSmallerThanInEditor,
                    horizontalMarginPadding = HintMarginPadding.OnlyPadding
        )

        sink.addPresentation(
            position = InlineInlayPosition(element.textRange.endOffset, true),
            payloads = null,
            hintFormat = hintFormat,
        ) {
            text(hintText, InlayActionData(
                payload = PsiPointerInlayActionPayload(element.createSmartPointer()),
                handlerId = BlueprintOtherUsagesInlayActionHandler.ID
            ))
        }
    }

    override fun collectFromElement(element: PsiElement, sink: InlayTreeSink) {
        // Both hints share the same position, and the other-usages hint is added to the sink
        // first.
        collectOtherUsages(element, sink)
        collectModuleUsages(element, sink)
    }

    override fun collectFromElementForActions(element: PsiElement, sink: InlayTreeSink) {
        super<SharedBypassCollector>.collectFromElementForActions(element, sink)
    }
}
