// Stand-in for the IDE's SelfManagingCommenter: a commenter that edits the document itself when
// the comment actions comment or uncomment lines and blocks, with a state made once per action.
package com.intellij.codeInsight.generation;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

public interface SelfManagingCommenter<T extends CommenterDataHolder> {
  T createLineCommentingState(int startLine, int endLine, Document document, PsiFile file);

  T createBlockCommentingState(int selectionStart, int selectionEnd, Document document, PsiFile file);

  /** Inserts the line comment prefix at offset, the first non-blank character of the line. */
  void commentLine(int line, int offset, Document document, T data);

  void uncommentLine(int line, int offset, Document document, T data);

  boolean isLineCommented(int line, int offset, Document document, T data);

  String getCommentPrefix(int line, Document document, T data);

  /** The block comment the selection is, or null if it is none. */
  TextRange getBlockCommentRange(int selectionStart, int selectionEnd, Document document, T data);

  String getBlockCommentPrefix(int selectionStart, Document document, T data);

  String getBlockCommentSuffix(int selectionEnd, Document document, T data);

  void uncommentBlockComment(int startOffset, int endOffset, Document document, T data);

  /** Comments the range out; the commented range, or null if nothing was done. */
  TextRange insertBlockComment(int startOffset, int endOffset, Document document, T data);
}
