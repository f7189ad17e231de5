// Stand-in for the IDE's Editor: a document shown in a component.
package com.intellij.openapi.editor;

import javax.swing.JComponent;

public interface Editor {
  Document getDocument();

  JComponent getComponent();

  /** The component that holds the text (and the focus while typing). */
  default JComponent getContentComponent() {
    return getComponent();
  }
}
