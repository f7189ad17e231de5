package com.android.altlang.soong.editor

import com.android.altlang.soong.psi.BlueprintTokenTypes
import com.intellij.lang.CodeDocumentationAwareCommenter
import com.intellij.psi.PsiComment
import com.intellij.psi.tree.IElementType

class BlueprintCommenter : CodeDocumentationAwareCommenter {
  override fun getLineCommentPrefix(): String = "//"
  override fun getBlockCommentPrefix(): String = "/*"
  override fun getBlockCommentSuffix(): String = "*/"
  /**
   * Blueprint has no documentation comments and no escaped markers for nested block comments, so
   * every doc-related member returns null or false.
   */
  override fun getCommentedBlockCommentPrefix(): String? = null
  override fun getCommentedBlockCommentSuffix(): String? = null
  override fun getDocumentationCommentTokenType(): IElementType? = null
  override fun isDocumentationComment(element: PsiComment?): Boolean = false
  override fun getDocumentationCommentPrefix(): String? = null
  override fun getDocumentationCommentLinePrefix(): String? = null
  override fun getDocumentationCommentSuffix(): String? = null
  override fun getLineCommentTokenType(): IElementType = BlueprintTokenTypes.BP_LINE_COMMENT
  override fun getBlockCommentTokenType(): IElementType = BlueprintTokenTypes.BP_BLOCK_COMMENT
}
