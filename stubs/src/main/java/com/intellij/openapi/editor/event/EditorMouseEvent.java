// Stand-in for the IDE's EditorMouseEvent: a mouse event in an editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import java.awt.event.MouseEvent;

public class EditorMouseEvent {
  private final Editor editor;
  private final MouseEvent mouseEvent;

  public EditorMouseEvent(Editor editor, MouseEvent mouseEvent) {
    this.editor = editor;
    this.mouseEvent = mouseEvent;
  }

  public Editor getEditor() {
    return editor;
  }

  public MouseEvent getMouseEvent() {
    return mouseEvent;
  }
}
