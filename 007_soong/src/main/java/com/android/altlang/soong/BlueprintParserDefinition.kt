/*
 * Connects the Soong language to the IDE's parsing pipeline. The lexer turns text into tokens, and
 * the token sets tell the platform which tokens are comments, strings and whitespace so it can
 * handle them specially. The parser builds the AST under FILE_ELEMENT_TYPE as its root. Each AST
 * node then becomes a PSI element through the token-type factory, with BlueprintFile at the top.
 */
package com.android.altlang.soong

import com.android.altlang.soong.lexer.BlueprintLexer
import com.android.altlang.soong.lexer.BlueprintTokenTypeSets
import com.android.altlang.soong.parser.BlueprintParser
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintTokenTypes
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

class BlueprintParserDefinition: ParserDefinition {
  /**
   * A new lexer and parser are built on every call, so no parsing state is shared between uses.
   */
  override fun createLexer(project: Project?): BlueprintLexer = BlueprintLexer()

  override fun createParser(project: Project?): BlueprintParser = BlueprintParser()

  override fun getFileNodeType(): IFileElementType = FILE_ELEMENT_TYPE

  override fun getCommentTokens(): TokenSet = BlueprintTokenTypeSets.COMMENTS

  override fun getStringLiteralElements(): TokenSet = BlueprintTokenTypeSets.STRINGS

  override fun getWhitespaceTokens(): TokenSet = BlueprintTokenTypeSets.WHITESPACE

  override fun createElement(node: ASTNode?): PsiElement = BlueprintTokenTypes.Factory.createElement(node)

  override fun createFile(viewProvider: FileViewProvider): BlueprintFile = BlueprintFile(viewProvider)
}

/**
 * Root element type of every parsed file, tied to SoongLanguage.
 */
internal val FILE_ELEMENT_TYPE: IFileElementType = IFileElementType("Blueprint", SoongLanguage.INSTANCE)
