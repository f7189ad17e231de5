package com.android.altlang.examples

import com.android.altlang.examples.other.CxxFile
import com.android.altlang.examples.other.CxxLanguage
import com.android.altlang.examples.other.registerOtherGoogle3Plugin
import com.android.altlang.vsidl.VsidlWorkspaceService
import com.intellij.codeInsight.generation.CommenterDataHolder
import com.intellij.codeInsight.generation.SelfManagingCommenter
import com.intellij.ide.plugins.PluginLoader
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsSupport
import com.intellij.platform.lsp.api.customization.LspFormattingSupport
import com.intellij.platform.lsp.api.customization.LspRenameSupport
import com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport
import com.intellij.platform.lsp.impl.LspClientImpl
import com.intellij.platform.lsp.impl.LspClientManagerImpl
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.templateLanguages.MultipleLangCommentProvider
import com.intellij.util.text.CharArrayUtil
import java.io.File
import java.nio.file.Path
import javax.swing.JPanel
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Plays the IDE for the altlang plug-in's platform-LSP front end and parserless commenter (part
 * 003). It loads the plug-in in an IDE without LSP4IJ (so only this front end serves files), and
 * another plug-in (see [registerOtherGoogle3Plugin]): a C/C++ file type for `cc`, a `//` `/* */`
 * commenter for VSIDL, a path provider for folders named `google3`, ciderlsp support for `cc` and
 * `go` files and two ciderlsp options. It opens the project folder and runs the steps in order,
 * printing after each the LSP clients and the files they serve; at the end it prints the
 * notifications, the client manager's calls, the language services widget's items, and each
 * client's command line and what its server received.
 *
 * Usage: AltlangLspExample <project folder> <step>...
 *   <file>            open the file in an editor (and wait for the VSIDL workspace resolution)
 *   --close <file>    close its editor and wait past the VSIDL cleanup's debounce
 *   --run <command>   run a shell command (to build vsidlc between two opens, say)
 *   --comment <file>  play the comment actions on the file's text
 */
fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println("usage: AltlangLspExample <project folder> [<file> | --close <file> | --run <command> | --comment <file>]...")
    exitProcess(2)
  }
  PluginLoader.load("com.android.altlang", without = setOf("com.redhat.devtools.lsp4ij"))
  registerOtherGoogle3Plugin()
  val project = ProjectManager.getInstance().loadAndOpenProject(args[0])
  val editors = FileEditorManager.getInstance(project)
  val manager = LspClientManagerImpl.getInstanceImpl(project)
  val clients = LinkedHashSet<LspClientImpl>()
  val steps = args.drop(1).iterator()
  while (steps.hasNext()) {
    when (val step = steps.next()) {
      "--close" -> {
        val file = find(steps.next())
        println("close ${file.path}")
        editors.closeFile(file)
        Thread.sleep(6_000)
      }
      "--run" -> {
        val command = steps.next()
        println("run $command")
        ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor()
      }
      "--comment" -> comment(project, find(steps.next()))
      else -> {
        val file = find(step)
        println("open ${file.path} (${file.fileType.name})")
        editors.openFile(file, true)
        val vsidl = VsidlWorkspaceService.getInstance(project)
        runBlocking { vsidl.awaitPendingResolvesForTests() }
        println("  VSIDL workspace disk probes so far: ${vsidl.diskProbeCountForTests.get()}")
        printCustomization(project, file, manager)
      }
    }
    clients += manager.allClients
    manager.allClients.forEach { println("  client $it serves ${it.openedFiles.map { file -> file.name }}") }
  }

  for (notification in NotificationsManager.getNotificationsManager().shown) {
    println("notification ${notification.type} [${notification.groupId}] ${notification.title}${if (notification.isExpired) " (expired)" else ""}:")
    notification.content.lines().forEach { println("  $it") }
  }
  manager.calls.forEach { println("client manager: $it") }
  for (provider in LspIntegrationProvider.EP_NAME.extensionList) {
    provider.createWidgetItems(project, null).forEach { println("language services widget: ${it.widgetActionText} (${provider.javaClass.simpleName})") }
  }
  manager.stopAll()
  for (client in clients) {
    println("client $client${client.error?.let { " (${it.message})" } ?: ""}")
    val commandLine = client.commandLine ?: continue
    println("  started: ${commandLine.commandLineString}")
    commandLine.environment.forEach { (key, value) -> println("  environment: $key=$value") }
    val log = File(commandLine.exePath + ".log")
    if (!log.isFile || client.pid == null) continue
    println("  received (${log.path}, process ${client.pid}):")
    log.readLines().filter { it.startsWith("{\"pid\":${client.pid},") }.forEach { println("    $it") }
  }
}

private fun find(path: String): VirtualFile =
  LocalFileSystem.getInstance().findFileByPath(Path.of(path).toAbsolutePath().toString()) ?: error("No such file: $path")

/** What the IDE would ask the server for, for a file that a client serves. */
private fun printCustomization(project: Project, file: VirtualFile, manager: LspClientManagerImpl) {
  val client = manager.allClients.firstOrNull { it.descriptor.isSupportedFile(file) } ?: return
  println("  URI: ${client.descriptor.getFileUri(file)}")
  val language = (file.fileType as? LanguageFileType)?.language
  val psiFile = if (language == CxxLanguage) {
    CxxFile(FileViewProvider(PsiManager.getInstance(project), file, String(file.contentsToByteArray()), CxxLanguage))
  } else {
    PsiManager.getInstance(project).findFile(file) ?: return
  }
  val customization = client.descriptor.lspCustomization
  println("  asks the server (PSI of ${psiFile.language.id}): " +
    "semantic tokens ${(customization.semanticTokensCustomizer as? LspSemanticTokensSupport)?.shouldAskServerForSemanticTokens(psiFile)}, " +
    "rename ${(customization.renameCustomizer as? LspRenameSupport)?.shouldRunRename(psiFile)}, " +
    "highlights ${(customization.documentHighlightsCustomizer as? LspDocumentHighlightsSupport)?.shouldAskServerForDocumentHighlights(psiFile)}, " +
    "formats only by the server ${(customization.formattingCustomizer as? LspFormattingSupport)?.shouldFormatThisFileExclusivelyByServer(file, true, false)}")
}

/**
 * Plays the comment actions on the file's text: Comment with Line Comment twice (comment, then
 * uncomment every line), then Comment with Block Comment twice on the whole text.
 */
private fun comment(project: Project, file: VirtualFile) {
  val psiFile = PsiManager.getInstance(project).findFile(file) ?: error("No PSI for ${file.path}")
  val language = psiFile.viewProvider.baseLanguage
  val document = DocumentImpl(String(file.contentsToByteArray()))
  val editor = object : Editor {
    override fun getDocument(): Document = document
    override fun getComponent() = JPanel()
  }
  val provider = MultipleLangCommentProvider.EP_NAME.extensionList.firstOrNull { it.canProcess(psiFile, psiFile.viewProvider) }
  val commenter = provider?.getLineCommenter(psiFile, editor, language, language)
  println("comment ${file.path} (${psiFile.javaClass.simpleName}, language ${language.id}): provider ${provider?.javaClass?.simpleName}, commenter ${commenter?.javaClass?.simpleName}")
  @Suppress("UNCHECKED_CAST")
  val selfManaging = commenter as? SelfManagingCommenter<CommenterDataHolder> ?: return
  show("text", document)
  repeat(2) { show(if (toggleLines(selfManaging, document, psiFile)) "uncomment lines" else "comment lines", document) }
  var range = selfManaging.insertBlockComment(0, document.textLength, document, selfManaging.createBlockCommentingState(0, document.textLength, document, psiFile))
  show("block comment", document)
  range?.let {
    val state = selfManaging.createBlockCommentingState(it.startOffset, it.endOffset, document, psiFile)
    range = selfManaging.getBlockCommentRange(it.startOffset, it.endOffset, document, state)
    range?.let { block -> selfManaging.uncommentBlockComment(block.startOffset, block.endOffset, document, state) }
  }
  show("uncomment block", document)
}

/** Uncomments every line if all are commented, else comments each; true if it uncommented. */
private fun <T : CommenterDataHolder> toggleLines(commenter: SelfManagingCommenter<T>, document: Document, psiFile: PsiFile): Boolean {
  val lastLine = document.getLineNumber(maxOf(0, document.textLength - 1))
  val state = commenter.createLineCommentingState(0, lastLine, document, psiFile)
  fun offset(line: Int) = CharArrayUtil.shiftForward(document.charsSequence, document.getLineStartOffset(line), " \t")
  val uncomment = (0..lastLine).all { commenter.isLineCommented(it, offset(it), document, state) }
  for (line in 0..lastLine) {
    if (uncomment) commenter.uncommentLine(line, offset(line), document, state) else commenter.commentLine(line, offset(line), document, state)
  }
  return uncomment
}

private fun show(title: String, document: Document) {
  println("  $title:")
  document.text.removeSuffix("\n").lines().forEach { println("    |$it") }
}
