// Stand-in for the IDE's CodeDocumentationAwareCommenter: a commenter that also knows its comment
// token types and documentation comments.
package com.intellij.lang;

import com.intellij.psi.PsiComment;
import com.intellij.psi.tree.IElementType;

public interface CodeDocumentationAwareCommenter extends Commenter {
  IElementType getLineCommentTokenType();

  IElementType getBlockCommentTokenType();

  IElementType getDocumentationCommentTokenType();

  String getDocumentationCommentPrefix();

  String getDocumentationCommentLinePrefix();

  String getDocumentationCommentSuffix();

  boolean isDocumentationComment(PsiComment element);
}
