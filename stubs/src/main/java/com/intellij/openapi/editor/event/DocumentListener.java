// Stand-in for the host IDE's DocumentListener: told after each change of a document.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface DocumentListener extends EventListener {
  default void documentChanged(DocumentEvent event) {
  }
}
