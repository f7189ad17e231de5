package com.android.altlang.examples

import com.android.altlang.soong.SoongIcon
import com.intellij.ide.plugins.PluginLoader
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.ASTNode
import com.intellij.lang.LanguageCommenters
import com.intellij.lang.LanguageExtension
import com.intellij.lang.PairedBraceMatcher
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.lang.folding.CustomFoldingBuilder
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.TokenType
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Plays the IDE for the Blueprint plug-in (parts 006-008): loads the plug-in, opens the project
 * folder and, for each .bp file given, prints its file type and language, the tokens with their
 * highlight keys, the PSI tree with its errors, the matching brace pairs, the fold regions, the
 * commenter's prefixes and the structure view tree.
 *
 * Usage: BlueprintExample <project folder> <file.bp>...
 */
fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println("usage: BlueprintExample <project folder> <file.bp>...")
    exitProcess(2)
  }
  PluginLoader.load("com.android.altlang.soong")
  val project = ProjectManager.getInstance().loadAndOpenProject(args[0])
  for (path in args.drop(1)) {
    val file = LocalFileSystem.getInstance().findFileByPath(Path.of(path).toAbsolutePath().toString())
      ?: error("No such file: $path")
    val language = (file.fileType as LanguageFileType).language
    println("file ${file.path}")
    println("  file type: ${file.fileType.name}, language: ${language.id}")

    val psiFile = PsiManager.getInstance(project).findFile(file) ?: error("No PSI for $path")
    val text = psiFile.text
    val highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(language, project, file)!!
    println("tokens:")
    tokens(highlighter.highlightingLexer, text).filter { it.type != TokenType.WHITE_SPACE }.forEach { token ->
      val keys = highlighter.getTokenHighlights(token.type).joinToString { it.externalName }
      println("  ${position(text, token.start)} ${token.type} '${text.substring(token.start, token.end)}' -> ${keys.ifEmpty { "(none)" }}")
    }

    println("PSI tree:")
    dump(psiFile.node, text, "  ")

    println("brace pairs:")
    val matcher = LanguageExtension<PairedBraceMatcher>("com.intellij.lang.braceMatcher").forLanguage(language)!!
    val open = ArrayDeque<Token>()
    for (token in tokens(highlighter.highlightingLexer, text)) {
      val pair = matcher.pairs.firstOrNull { it.leftBraceType == token.type || it.rightBraceType == token.type } ?: continue
      if (pair.leftBraceType == token.type) {
        open.addLast(token)
      } else if (open.lastOrNull()?.type == pair.leftBraceType) {
        val left = open.removeLast()
        println("  '${text[left.start]}' ${position(text, left.start)} .. '${text[token.start]}' ${position(text, token.start)}")
      } else {
        println("  unmatched '${text[token.start]}' ${position(text, token.start)}")
      }
    }
    open.forEach { println("  unmatched '${text[it.start]}' ${position(text, it.start)}") }

    println("fold regions:")
    val folding = LanguageExtension<CustomFoldingBuilder>("com.intellij.lang.foldingBuilder").forLanguage(language)!!
    for (descriptor in folding.buildFoldRegions(psiFile, DocumentImpl(text), false)) {
      val range = descriptor.range
      val collapsed = if (folding.isCollapsedByDefault(descriptor)) "collapsed" else "expanded"
      println("  ${position(text, range.startOffset)}..${position(text, range.endOffset)} $collapsed: ${folding.getPlaceholderText(descriptor.element, range)}")
    }

    val commenter = LanguageCommenters.INSTANCE.forLanguage(language)!!
    println("commenter: line '${commenter.lineCommentPrefix}', block '${commenter.blockCommentPrefix}' '${commenter.blockCommentSuffix}'")

    println("structure view:")
    val factory = LanguageExtension<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory").forLanguage(language)!!
    val builder = factory.getStructureViewBuilder(psiFile) as TreeBasedStructureViewBuilder
    printStructure(builder.createStructureViewModel(null).root, "  ")
  }
}

private class Token(val type: com.intellij.psi.tree.IElementType, val start: Int, val end: Int)

private fun tokens(lexer: Lexer, text: String): List<Token> {
  lexer.start(text)
  return buildList {
    while (lexer.tokenType != null) {
      add(Token(lexer.tokenType!!, lexer.tokenStart, lexer.tokenEnd))
      lexer.advance()
    }
  }
}

/** "line:column", both from 1. */
private fun position(text: String, offset: Int): String {
  val before = text.substring(0, offset)
  return "${before.count { it == '\n' } + 1}:${offset - before.lastIndexOf('\n')}"
}

/** Composite nodes with their range, error elements with their message, tokens with their text. */
private fun dump(node: ASTNode, text: String, indent: String) {
  val psi = node.psi
  when {
    psi is PsiErrorElement -> println("$indent!! error at ${position(text, node.startOffset)}: ${psi.errorDescription}")
    node.firstChildNode == null && node.textLength == 0 -> println("$indent${node.elementType} (empty)")
    node.firstChildNode == null && node.elementType != TokenType.WHITE_SPACE ->
      println("$indent${node.elementType} '${node.text}'")
    node.firstChildNode != null -> println("$indent${node.elementType} ${position(text, node.startOffset)}")
  }
  generateSequence(node.firstChildNode) { it.treeNext }.forEach { dump(it, text, "$indent  ") }
}

private fun printStructure(element: TreeElement, indent: String) {
  val icon = (element.presentation.getIcon(false) as? SoongIcon)?.name ?: "-"
  println("$indent${element.presentation} [$icon]")
  element.children.forEach { printStructure(it, "$indent  ") }
}
