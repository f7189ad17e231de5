// Stand-in for the IDE's TreeBasedStructureViewBuilder: a builder whose view shows a model's tree.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;

public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
  public abstract StructureViewModel createStructureViewModel(Editor editor);
}
