// Stand-in for the IDE's DocumentImpl: a document held in memory.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl implements Document {
  private final StringBuilder text;
  private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Text containing '\r' is taken as it is here, whereas the IDE's DocumentImpl rejects such
   * separators by default.
   */
  public DocumentImpl(CharSequence text) {
    this.text = new StringBuilder(text);
  }

  @Override
  public String getText() {
    return text.toString();
  }

  @Override
  public CharSequence getCharsSequence() {
    return text;
  }

  @Override
  public int getTextLength() {
    return text.length();
  }

  @Override
  public int getLineCount() {
    return getLineNumber(text.length()) + 1;
  }

  /** Lines end after '\n'; an offset at the end of the text is on the last line. */
  @Override
  public int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset; i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      offset = text.indexOf("\n", offset);
      if (offset < 0) throw new IndexOutOfBoundsException("Line " + line + " of " + getLineCount());
      offset++;
    }
    return offset;
  }

  @Override
  public int getLineEndOffset(int line) {
    int end = text.indexOf("\n", getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }

  @Override
  public void insertString(int offset, CharSequence s) {
    replaceString(offset, offset, s);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  /**
   * No write-action check and no call before the change here; the IDE's DocumentImpl requires
   * write access and tells listeners both before and after each change.
   */
  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    String old = text.substring(startOffset, endOffset);
    text.replace(startOffset, endOffset, s.toString());
    DocumentEvent event = new DocumentEvent(this, startOffset, old, s);
    for (DocumentListener listener : listeners) listener.documentChanged(event);
  }

  @Override
  public void setText(CharSequence s) {
    replaceString(0, text.length(), s);
  }

  @Override
  public void addDocumentListener(DocumentListener listener) {
    listeners.add(listener);
  }
}
