/*
 * Defines the structure view model, rooted at a node for the whole Blueprint file, and limits
 * which element kinds the view may pick as the one under the caret.
 */
package com.android.altlang.soong.structure

import com.android.altlang.soong.psi.BlueprintEntry
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintLicenseDef
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.BlueprintPackageDef
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewModelBase
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.openapi.editor.Editor

class BlueprintStructureViewModel(file: BlueprintFile, editor: Editor?) :
  StructureViewModelBase(
    file,
    editor,
    BlueprintStructureViewElement(file),
  ),
  StructureViewModel.ElementInfoProvider {
  init {
    // Only these PSI classes count when matching an editor position to a tree node.
    withSuitableClasses(
      BlueprintFile::class.java,
      BlueprintModuleDef::class.java,
      BlueprintPackageDef::class.java,
      BlueprintLicenseDef::class.java,
      BlueprintEntry::class.java,
    )
  }

  /**
   * Nodes expand only when they actually have children.
   */
  override fun isAlwaysShowsPlus(element: StructureViewTreeElement): Boolean = false

  override fun isAlwaysLeaf(element: StructureViewTreeElement): Boolean = false
}
