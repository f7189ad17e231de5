/*
 * Shows a run gutter icon with the executor actions on leaf elements that DapTargets lists as
 * anchors of their file, with a "Run" tooltip naming the anchor's target.
 */
package com.android.altlang.dap.targets

import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement

/** Gutter run markers for target anchors. */
class DapTargetRunLineMarkerContributor : RunLineMarkerContributor() {
  override fun getInfo(element: PsiElement): Info? {
    // attach markers to leaves only
    if (element.firstChild != null) return null
    val file = element.containingFile ?: return null
    val project = element.project
    val targets = DapTargets.getInstance(project)
    // Returns early when no provider is registered, skipping the anchor lookup.
    if (targets.providers().isEmpty()) return null
    // Matches by equality, so only the anchor's own leaf element gets a marker.
    val anchor = targets.anchorsIn(file).firstOrNull { it.element == element } ?: return null
    val name = anchor.target.displayName
    return Info(AllIcons.RunConfigurations.TestState.Run, ExecutorAction.getActions()) {
      "Run '$name'"
    }
  }
}
