// Stand-in for the host IDE's GutterIconRenderer: an icon in the editor's gutter, optionally draggable.
package com.intellij.openapi.editor.markup;

import javax.swing.Icon;

public abstract class GutterIconRenderer {
  public abstract Icon getIcon();

  public String getTooltipText() {
    return null;
  }

  public GutterDraggableObject getDraggableObject() {
    return null;
  }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();
}
