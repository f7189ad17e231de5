// Stand-in for the IDE's Document: editable text with line offsets.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentListener;

public interface Document {
  String getText();

  CharSequence getCharsSequence();

  /** A snapshot of the text that later edits do not change. */
  default CharSequence getImmutableCharSequence() {
    return getText();
  }

  int getTextLength();

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void insertString(int offset, CharSequence text);

  void deleteString(int startOffset, int endOffset);

  void replaceString(int startOffset, int endOffset, CharSequence text);

  void setText(CharSequence text);

  void addDocumentListener(DocumentListener listener);
}
