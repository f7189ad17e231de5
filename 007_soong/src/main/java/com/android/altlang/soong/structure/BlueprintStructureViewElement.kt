/*
 * Wraps a navigable Blueprint element as a structure view node. Navigation is passed straight to
 * the element, and child nodes are built from its structural children.
 */
package com.android.altlang.soong.structure

import com.android.altlang.soong.psi.ext.structuralChildren
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.SortableTreeElement
import com.intellij.psi.NavigatablePsiElement

class BlueprintStructureViewElement(
  private val element: NavigatablePsiElement,
) : StructureViewTreeElement,
  SortableTreeElement {
  private val presentation = BlueprintItemPresentation(element)

  override fun getValue(): NavigatablePsiElement = element

  override fun navigate(requestFocus: Boolean) = element.navigate(requestFocus)

  override fun canNavigate(): Boolean = element.canNavigate()

  override fun canNavigateToSource(): Boolean = element.canNavigateToSource()

  /**
   * Unnamed elements sort under the empty string.
   */
  override fun getAlphaSortKey(): String = element.name ?: ""

  override fun getPresentation(): BlueprintItemPresentation = presentation

  override fun getChildren(): Array<out BlueprintStructureViewElement> {
    // Children are rebuilt as fresh wrappers on every call, so the tree follows the current PSI.
    val children = element.structuralChildren.map { BlueprintStructureViewElement(it) }
    return children.toTypedArray()
  }
}
