// Stand-in for the IDE's StructureViewModelBase: a model over a file with a root node and the PSI
// classes that may stand for the caret position.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class StructureViewModelBase implements StructureViewModel {
  private final StructureViewTreeElement root;

  public StructureViewModelBase(PsiFile psiFile, Editor editor, StructureViewTreeElement root) {
    this.root = root;
  }

  public StructureViewModelBase withSuitableClasses(Class<?>... suitableClasses) {
    return this;
  }

  @Override
  public StructureViewTreeElement getRoot() {
    return root;
  }
}
