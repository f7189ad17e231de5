// Stand-in for the host IDE's DocumentEvent: one change of a document (the replaced fragment at an
// offset and its new text).
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;
import java.util.EventObject;

public class DocumentEvent extends EventObject {
  public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment) {
    super(document);
  }
}
