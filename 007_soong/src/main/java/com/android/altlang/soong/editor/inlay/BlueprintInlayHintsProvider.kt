/*
 * Gives the IDE one shared collector object for every file and editor, ignoring both arguments.
 */
package com.android.altlang.soong.editor.inlay

import com.intellij.codeInsight.hints.declarative.InlayHintsProvider
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

class BlueprintInlayHintsProvider : InlayHintsProvider {
    override fun createCollector(file: PsiFile, editor: Editor) = BlueprintInlayHintsCollector
}
