/*
 * Drives the Blueprint plug-in's editor services from the command line and prints what each one
 * yields. main loads the plug-in, opens the project folder given first, then walks the remaining
 * arguments in order. A plain path goes through the per-file pass, which covers the lexer, the AST
 * via dump, brace matching, folding, the commenter and the structure view via printStructure. An
 * argument starting with "--" goes, with its value, to features, and from there to the indexes,
 * references, annotator, inlay hints and actions. position is the one way offsets become
 * line:column, and describe and summary make indexed elements and modules printable relative to
 * the project folder.
 */
package com.android.altlang.examples

import com.android.altlang.soong.SoongIcon
import com.android.altlang.soong.psi.ext.findReferences
import com.android.altlang.soong.psi.ext.soongCanonicalModuleReference
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.android.altlang.soong.psi.index.BlueprintModuleSummaryIndex
import com.android.altlang.soong.psi.index.BlueprintModuleTypeIndex
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.android.altlang.soong.psi.index.IndexedBlueprintModule
import com.android.altlang.soong.run.RunDebugInfo
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.codeInsight.hints.declarative.impl.InlayTreeSinkImpl
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.ide.plugins.PluginLoader
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.ASTNode
import com.intellij.lang.LanguageCommenters
import com.intellij.lang.LanguageExtension
import com.intellij.lang.PairedBraceMatcher
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.folding.CustomFoldingBuilder
import com.intellij.lexer.Lexer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.TokenType
import com.intellij.psi.util.PsiTreeUtil
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JPanel
import kotlin.system.exitProcess

/**
 * Plays the IDE for the Blueprint plug-in (parts 006-008): loads the plug-in, opens the project
 * folder and, for each .bp file given, prints its file type and language, the tokens with their
 * highlight keys, the PSI tree with its errors, the matching brace pairs, the fold regions, the
 * commenter's prefixes and the structure view tree. The options ask for the project-wide jobs, in
 * the order given (see [features]).
 *
 * Usage: BlueprintExample <project folder> [<file.bp> | <option>]...
 */
fun main(args: Array<String>) {
  // At least the project folder and one file or option are needed, otherwise the program exits
  // with status 2 before anything is loaded.
  if (args.size < 2) {
    System.err.println("usage: BlueprintExample <project folder> [<file.bp> | --annotate <file.bp> | --at <file.bp>:<line>:<column> |" +
      " --module <name> | --field <field>:<value> | --type <module type> | --source <file> | --run <module name> | --index]...")
    exitProcess(2)
  }
  // The plug-in is loaded before the project opens; every LanguageExtension lookup below uses !!
  // and would throw if no extension were registered for the language.
  PluginLoader.load("com.android.altlang.soong")
  val project = ProjectManager.getInstance().loadAndOpenProject(args[0])
  // index walks the arguments from 1, and each option also consumes its value. For example, [proj,
  // "--module", "foo", "a.bp"] reads "--module" at 1, "foo" at 2, then a.bp at 3.
  var index = 1
  while (index < args.size) {
    val path = args[index++]
    if (path.startsWith("--")) {
      // --index takes no value and is passed an empty string; every other option reads the next
      // argument.
      features(project, Path.of(args[0]).toAbsolutePath(), path, if (path == "--index") "" else args[index++])
      continue
    }
    // Relative paths are resolved against the working directory, not against the project folder.
    val file = LocalFileSystem.getInstance().findFileByPath(Path.of(path).toAbsolutePath().toString())
      ?: error("No such file: $path")
    // The language taken from the file type keys every extension lookup below.
    val language = (file.fileType as LanguageFileType).language
    println("file ${file.path}")
    println("  file type: ${file.fileType.name}, language: ${language.id}")

    val psiFile = PsiManager.getInstance(project).findFile(file) ?: error("No PSI for $path")
    val text = psiFile.text
    val highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(language, project, file)!!
    println("tokens:")
    // Whitespace tokens are lexed but not printed; a token with no highlight keys shows "(none)".
    tokens(highlighter.highlightingLexer, text).filter { it.type != TokenType.WHITE_SPACE }.forEach { token ->
      val keys = highlighter.getTokenHighlights(token.type).joinToString { it.externalName }
      println("  ${position(text, token.start)} ${token.type} '${text.substring(token.start, token.end)}' -> ${keys.ifEmpty { "(none)" }}")
    }

    println("PSI tree:")
    dump(psiFile.node, text, "  ")

    println("brace pairs:")
    // The matcher only supplies the brace pairs; the matching itself is done here with a stack of
    // open braces over a fresh lex of the text.
    val matcher = LanguageExtension<PairedBraceMatcher>("com.intellij.lang.braceMatcher").forLanguage(language)!!
    val open = ArrayDeque<Token>()
    for (token in tokens(highlighter.highlightingLexer, text)) {
      // Tokens that are on neither side of any pair are skipped, and for the rest the first pair
      // naming the token decides whether it opens or closes.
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
    // Openers still on the stack after the last token never met their closer.
    open.forEach { println("  unmatched '${text[it.start]}' ${position(text, it.start)}") }

    println("fold regions:")
    val folding = LanguageExtension<CustomFoldingBuilder>("com.intellij.lang.foldingBuilder").forLanguage(language)!!
    // A fresh document over the PSI text is passed in, and false asks for the full, not the quick,
    // pass.
    for (descriptor in folding.buildFoldRegions(psiFile, DocumentImpl(text), false)) {
      val range = descriptor.range
      val collapsed = if (folding.isCollapsedByDefault(descriptor)) "collapsed" else "expanded"
      // Both ends are printed as line:column, and the end offset of a TextRange is exclusive.
      println("  ${position(text, range.startOffset)}..${position(text, range.endOffset)} $collapsed: ${folding.getPlaceholderText(descriptor.element, range)}")
    }

    val commenter = LanguageCommenters.INSTANCE.forLanguage(language)!!
    println("commenter: line '${commenter.lineCommentPrefix}', block '${commenter.blockCommentPrefix}' '${commenter.blockCommentSuffix}'")

    println("structure view:")
    val factory = LanguageExtension<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory").forLanguage(language)!!
    // The cast requires a tree-based builder; the model is created without an editor, hence the
    // null.
    val builder = factory.getStructureViewBuilder(psiFile) as TreeBasedStructureViewBuilder
    printStructure(builder.createStructureViewModel(null).root, "  ")
  }
}

/**
 * A lexed token: its element type and its [start, end) offsets in the text.
 */
private class Token(val type: com.intellij.psi.tree.IElementType, val start: Int, val end: Int)

/**
 * Restarts the lexer on the whole text and collects tokens until the token type becomes null, so
 * main's two calls on the same lexer give two independent lists.
 */
private fun tokens(lexer: Lexer, text: String): List<Token> {
  lexer.start(text)
  return buildList {
    while (lexer.tokenType != null) {
      // Type and offsets are read before advance, which moves the lexer on to the next token.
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
  // Error elements are tested first so they print with their message even though they may have
  // children. An empty node with no children prints as "(empty)", whitespace leaves print nothing,
  // and any other node prints as a leaf or a composite.
  when {
    psi is PsiErrorElement -> println("$indent!! error at ${position(text, node.startOffset)}: ${psi.errorDescription}")
    node.firstChildNode == null && node.textLength == 0 -> println("$indent${node.elementType} (empty)")
    node.firstChildNode == null && node.elementType != TokenType.WHITE_SPACE ->
      println("$indent${node.elementType} '${node.text}'")
    node.firstChildNode != null -> println("$indent${node.elementType} ${position(text, node.startOffset)}")
  }
  // Every node's children are visited, error elements' included, each one level deeper.
  generateSequence(node.firstChildNode) { it.treeNext }.forEach { dump(it, text, "$indent  ") }
}

private fun printStructure(element: TreeElement, indent: String) {
  // Only SoongIcon icons carry a name to print; any other icon, or none, shows "-".
  val icon = (element.presentation.getIcon(false) as? SoongIcon)?.name ?: "-"
  println("$indent${element.presentation} [$icon]")
  element.children.forEach { printStructure(it, "$indent  ") }
}

/**
 * One project-wide job, as the IDE would run it:
 * - `--annotate <file.bp>`: the annotator's annotations (range, text, attribute key, tooltip) and the
 *   usages inlay hints, each hint clicked to list what its handler shows;
 * - `--at <file.bp>:<line>:<column>`: the references at that place and the goto declaration targets;
 * - `--module <name>`: the definitions by name (field index) and the module summaries by name;
 * - `--field <field>:<value>`: the strings under that field with that value (`*` for any);
 * - `--type <module type>`: the module names of the type and their summaries;
 * - `--source <file>`: the .bp strings that name the file or its folder, and the file that the action
 *   "Open Corresponding Blueprint File" opens for it;
 * - `--run <module name>`: `RunDebugInfo.getRunDebugInfo`;
 * - `--index`: all module names, all source files and the summaries of each file.
 */
private fun features(project: Project, root: Path, option: String, value: String) {
  // trim drops the trailing space left by the empty value of --index.
  println("$option $value".trim())
  when (option) {
    "--annotate" -> {
      val psiFile = psiFile(project, value)
      val text = psiFile.text
      val annotator = LanguageExtension<Annotator>("com.intellij.annotator").forLanguage(psiFile.language)!!
      val holder = AnnotationHolderImpl()
      // Walks every element in tree order. setCurrentElement ties the annotations made next to
      // that element, and returning true keeps the walk going.
      PsiTreeUtil.processElements(psiFile) {
        holder.setCurrentElement(it)
        annotator.annotate(it, holder)
        true
      }
      println("  annotations:")
      for (annotation in holder) {
        val range = annotation.range
        // range.substring(text) prints the annotated text; when text attributes are missing, the
        // key prints as null.
        println("    ${position(text, range.startOffset)}..${position(text, range.endOffset)} '${range.substring(text)}'" +
          " ${annotation.textAttributes?.externalName} ${annotation.severity}")
        annotation.tooltip?.let { println("      tooltip: $it") }
      }
      inlayHints(project, psiFile)
    }
    "--at" -> {
      val (path, line, column) = Regex("(.*):(\\d+):(\\d+)").matchEntire(value)!!.destructured
      val psiFile = psiFile(project, path)
      val offset = DocumentImpl(psiFile.text).getLineStartOffset(line.toInt() - 1) + column.toInt() - 1
      val leaf = psiFile.findElementAt(offset) ?: error("Nothing at $value")
      println("  element: ${leaf.node.elementType} '${leaf.text}'")
      println("  references:")
      // A reference that does not resolve prints null as its target.
      leaf.findReferences().forEach { println("    ${it.element.text} -> ${it.resolve()?.let { target -> describe(root, target) }}") }
      println("  goto declaration:")
      // Every registered goto declaration handler is asked, with no editor; a null result means
      // that handler offers nothing at this place.
      for (handler in ExtensionPointName.create<GotoDeclarationHandler>("com.intellij.gotoDeclarationHandler").extensionList) {
        handler.getGotoDeclarationTargets(leaf, offset, null)?.forEach { println("    ${describe(root, it!!)}") }
      }
    }
    "--module" -> {
      println("  definitions:")
      BlueprintModuleDefFieldIndexer.Util.getModuleDefByName(project, value).forEach { println("    ${describe(root, it)}") }
      println("  summaries:")
      BlueprintModuleSummaryIndex.Util.getSummariesByName(project, value).forEach { println("    ${summary(root, it)}") }
    }
    "--field" -> {
      // limit = 2 keeps any later colons in the value; a value with no colon makes the
      // destructuring throw.
      val (field, fieldValue) = value.split(":", limit = 2)
      BlueprintModuleDefFieldIndexer.Util.getModuleDefFields(project, field, fieldValue).forEach { println("  ${describe(root, it)}") }
    }
    "--type" -> {
      println("  module names: ${BlueprintModuleTypeIndex.Util.getModuleNamesByType(project, value)}")
      println("  summaries:")
      BlueprintModuleSummaryIndex.Util.getSummariesByRuleTypes(project, listOf(value)).forEach { println("    ${summary(root, it)}") }
    }
    "--source" -> {
      val file = LocalFileSystem.getInstance().findFileByPath(Path.of(value).toAbsolutePath().toString()) ?: error("No such file: $value")
      println("  .bp strings naming it:")
      BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(project, file.path).forEach { println("    ${describe(root, it)}") }
      val editors = FileEditorManager.getInstance(project)
      // Open editors are closed first, so the selected files read afterwards come from the action
      // alone.
      editors.openFiles.forEach { editors.closeFile(it) }
      // The data context answers only the virtual file key, as if the action were invoked with
      // that file selected; every other key gets null.
      val context = DataContext { id -> if (id == CommonDataKeys.VIRTUAL_FILE.name) file else null }
      ActionManager.getInstance().getAction("Soong.OpenCorrespondingBlueprintFile").actionPerformed(AnActionEvent(project, context))
      // Selected files are shown relative to the project folder, and an empty selection prints
      // "nothing".
      println("  Open Corresponding Blueprint File opens: ${editors.selectedFiles.joinToString { root.relativize(it.toNioPath()).toString() }.ifEmpty { "nothing" }}")
    }
    "--run" -> {
      val info = RunDebugInfo.getRunDebugInfo(project, value)
      // UnknownRunDebugInfo is printed by name; any other result uses its own toString.
      println("  ${if (info is RunDebugInfo.UnknownRunDebugInfo) "UnknownRunDebugInfo" else info}")
    }
    "--index" -> {
      println("  module names: ${BlueprintModuleDefFieldIndexer.Util.getAllModuleNames(project)}")
      // The index returns path strings, which are made relative to the project folder for
      // printing.
      println("  source files: ${BlueprintSrcsFileBasedIndexer.Util.getAllSourceFiles(project).map { root.relativize(Path.of(it)) }}")
      println("  summaries:")
      BlueprintModuleSummaryIndex.Util.getAllSummaries(project).forEach { println("    ${summary(root, it)}") }
    }
    else -> error("Unknown option $option")
  }
}

/** The usages hints of each element of the file; each hint is clicked and its handler's popup listed. */
private fun inlayHints(project: Project, psiFile: PsiFile) {
  val text = psiFile.text
  // A minimal Editor: each getDocument call builds a new document from the file text, and the one
  // panel serves as the source of the click event.
  val editor = object : Editor {
    private val component = JPanel()
    override fun getDocument() = DocumentImpl(text)
    override fun getComponent() = component
  }
  val provider = LanguageExtension<InlayHintsProvider>("com.intellij.codeInsight.declarativeInlayProvider").forLanguage(psiFile.language)!!
  // The cast lets each element be fed to collectFromElement directly, in the tree order of the
  // walk below.
  val collector = provider.createCollector(psiFile, editor) as SharedBypassCollector
  val sink = InlayTreeSinkImpl()
  PsiTreeUtil.processElements(psiFile) {
    collector.collectFromElement(it, sink)
    true
  }
  println("  inlay hints:")
  for (hint in sink.hints) {
    // single() requires each hint to have exactly one text part, whose action data !! then
    // requires.
    val (hintText, actionData) = hint.texts.single()
    println("    ${position(text, (hint.position as InlineInlayPosition).offset)} '$hintText' (${actionData!!.handlerId})")
    // The popup count is taken before the click so that only popups shown for this hint are
    // listed.
    val shown = ListPopup.SHOWN.size
    // One click at (0, 0) with no modifiers on the editor's component.
    val click = MouseEvent(editor.component, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)
    InlayActionHandler.getActionHandler(actionData.handlerId)!!.handleClick(EditorMouseEvent(editor, click), actionData.payload)
    // The handler looks the usages up on a background thread and shows its popup afterwards.
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 10 ms until a new popup appears or 10 s pass; on timeout nothing is listed for
    // this hint.
    while (ListPopup.SHOWN.size == shown && System.currentTimeMillis() < deadline) Thread.sleep(10)
    ListPopup.SHOWN.drop(shown).forEach { popup -> popup.actions.forEach { println("      popup: ${it.templateText}") } }
  }
}

/**
 * Resolves against the working directory and fails with an error if either the file or its PSI is
 * missing.
 */
private fun psiFile(project: Project, path: String): PsiFile {
  val file = LocalFileSystem.getInstance().findFileByPath(Path.of(path).toAbsolutePath().toString()) ?: error("No such file: $path")
  return PsiManager.getInstance(project).findFile(file) ?: error("No PSI for $path")
}

/** An element's text and place (file relative to the project, line:column), with its canonical module reference. */
private fun describe(root: Path, element: PsiElement): String {
  val file = element.containingFile
  // The position comes from textOffset, and the canonical module reference is appended only when
  // it is not null.
  return "'${element.text}' at ${root.relativize(file.virtualFile.toNioPath())}:${position(file.text, element.textOffset)}" +
    (element.soongCanonicalModuleReference()?.let { " $it" } ?: "")
}

/**
 * An indexed module as its file relative to the project folder, then its summary.
 */
private fun summary(root: Path, module: IndexedBlueprintModule): String =
  "${root.relativize(module.file.toNioPath())}: ${module.summary}"
