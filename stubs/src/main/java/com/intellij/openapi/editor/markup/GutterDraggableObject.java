// Stand-in for the host IDE's GutterDraggableObject: what a dragged gutter icon does when dropped
// on a line.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.vfs.VirtualFile;

public interface GutterDraggableObject {
  boolean copy(int line, VirtualFile file, int actionId);
}
