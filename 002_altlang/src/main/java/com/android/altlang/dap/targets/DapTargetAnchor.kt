package com.android.altlang.dap.targets

import com.intellij.psi.PsiElement

/**
 * A DAP target pinned to a PSI element.
 */
data class DapTargetAnchor(
    /** The element carrying this anchor. */
    val element: PsiElement,
    /** The target this anchor names. */
    val target: DapTarget,
    /** Default selection axes for the target. */
    val defaultSelection: Map<String, String> = emptyMap(),
) {
    /** The selection this anchor asks for: the target's id with the default axes. */
    val selection: DapTargetSelection get() = DapTargetSelection(target.id, defaultSelection)
}
