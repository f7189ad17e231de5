/*
 * Tells the IntelliJ editor which Blueprint token types form matching pairs, so parentheses,
 * braces and brackets are highlighted and paired together; each override returns a fixed answer
 * that does not depend on the file's content.
 */
package com.android.altlang.soong.editor.braces

import com.android.altlang.soong.psi.BlueprintTokenTypes
import com.intellij.lang.BracePair
import com.intellij.lang.PairedBraceMatcher
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

private val PAIRS =
  arrayOf(
    BracePair(BlueprintTokenTypes.BP_LEFT_PAREN, BlueprintTokenTypes.BP_RIGHT_PAREN, true),
    BracePair(BlueprintTokenTypes.BP_LEFT_BRACE, BlueprintTokenTypes.BP_RIGHT_BRACE, true),
    BracePair(BlueprintTokenTypes.BP_LEFT_BRACKET, BlueprintTokenTypes.BP_RIGHT_BRACKET, true),
  )

class BlueprintBraceMatcher : PairedBraceMatcher {
  override fun getPairs(): Array<BracePair> = PAIRS

  // Returning true lets a closing brace be paired whatever token follows.
  override fun isPairedBracesAllowedBeforeType(lbraceType: IElementType, contextType: IElementType?): Boolean = true

  override fun getCodeConstructStart(file: PsiFile, openingBraceOffset: Int): Int = openingBraceOffset
}
