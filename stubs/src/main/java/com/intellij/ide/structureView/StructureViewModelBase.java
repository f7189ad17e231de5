// Stand-in for the IDE's StructureViewModelBase: a model over a file with a root node and the PSI
// classes that may stand for the caret position.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class StructureViewModelBase implements StructureViewModel {
  private final PsiFile psiFile;
  private final Editor editor;
  private final StructureViewTreeElement root;
  private Class<?>[] suitableClasses = new Class<?>[0];

  public StructureViewModelBase(PsiFile psiFile, Editor editor, StructureViewTreeElement root) {
    this.psiFile = psiFile;
    this.editor = editor;
    this.root = root;
  }

  public StructureViewModelBase withSuitableClasses(Class<?>... suitableClasses) {
    this.suitableClasses = suitableClasses;
    return this;
  }

  public Class<?>[] getSuitableClasses() {
    return suitableClasses;
  }

  public PsiFile getPsiFile() {
    return psiFile;
  }

  public Editor getEditor() {
    return editor;
  }

  @Override
  public StructureViewTreeElement getRoot() {
    return root;
  }
}
