/*
 * Plugs the Blueprint structure view into the IDE. Only Blueprint files get a builder, and that
 * builder makes a new view model for each request, passing along the editor, which may be null.
 */
package com.android.altlang.soong.structure

import com.android.altlang.soong.psi.BlueprintFile
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

class BlueprintStructureViewFactory : PsiStructureViewFactory {
  override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder? {
    return if (psiFile is BlueprintFile) {
      object : TreeBasedStructureViewBuilder() {
        override fun createStructureViewModel(editor: Editor?): StructureViewModel {
          return BlueprintStructureViewModel(psiFile, editor)
        }
      }
    } else {
      // Other files get no structure view from this factory.
      null
    }
  }
}
