package com.android.altlang.examples

import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.evaluation.DapHoverExpressionExtractor
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.runkit.cards.DapCardContext
import com.android.altlang.dap.runkit.cards.DapCardProvider
import com.android.altlang.dap.runkit.cards.DapCardResolver
import com.android.altlang.dap.runkit.cards.DapCommandCard
import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.android.altlang.dap.runkit.ui.DapLaunchJsonField
import com.android.altlang.dap.runkit.ui.DapPhaseField
import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetKind
import com.android.altlang.dap.targets.DapTargetQuery
import com.android.altlang.dap.targets.DapTargetSelection
import com.android.altlang.dap.targets.DapTargets
import com.android.altlang.examples.other.registerDapTargetsAndCardsPlugins
import com.android.altlang.soong.SoongLanguage
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.ide.plugins.PluginLoader
import com.intellij.lang.LanguageExtension
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

/**
 * Plays the IDE, and the plug-ins that hand in targets and cards, for the DAP debugger (part 002).
 * It loads the altlang plug-in (with the Blueprint one, whose files the played targets plug-in
 * reads) and runs one job:
 *
 *   template [--attach] <template.json> [--defaults <defaults.json>] <step>...   launch templates
 *   targets <project folder> [<program>...]                                        targets, run markers
 *   hover <file> <line:column>...                                                  hover expressions
 *   capabilities <initialize response body.json> <capabilities event body.json>... capability flags
 */
fun main(args: Array<String>) {
  if (args.isEmpty()) {
    System.err.println("usage: DapExample template|targets|hover|capabilities <arguments> (see the README)")
    exitProcess(2)
  }
  PluginLoader.load("com.android.altlang", "com.android.altlang.soong")
  registerDapTargetsAndCardsPlugins()
  val rest = args.drop(1)
  when (args[0]) {
    "template" -> template(rest)
    "targets" -> targets(rest)
    "hover" -> hover(rest)
    "capabilities" -> capabilities(rest)
    else -> error("unknown job ${args[0]}")
  }
  exitProcess(0)
}

/**
 * Launch templates: loads `<template.json>` into a launch template model with a JSON field and a field per
 * command phase of the cards that the played plug-ins hand in (adapter `lldb-builtin`, language C),
 * then runs each step and prints the model's notifications, the template, the cards' state and both
 * fields: `add|remove <card>`, `move <card> <phase>`, `reset`, `json <text>` (typed into the JSON
 * field), `phase <key> <text>` (typed into the phase's field).
 */
private fun template(args: List<String>) {
  val kind = if (args.first() == "--attach") DapRequestKind.ATTACH else DapRequestKind.LAUNCH
  val rest = if (args.first() == "--attach") args.drop(1) else args
  val defaults = rest.indexOf("--defaults").takeIf { it >= 0 }?.let { DapLaunchJson.parse(File(rest[it + 1]).readText()) } ?: emptyMap()
  val steps = rest.drop(1).let { if (it.firstOrNull() == "--defaults") it.drop(2) else it }
  val model = DapLaunchTemplateModel().apply { defaultTemplateSupplier = { defaults } }
  model.load(DapLaunchJson.parse(File(rest.first()).readText()))
  val cards = DapCardProvider.merged(DapCardContext("lldb-builtin", "C", kind))
  println("cards (${cards.groupTitle}): phases ${cards.phases.joinToString { "${it.key} '${it.displayName}'" }}; ${cards.cards.joinToString { it.id }}")
  val json = DapLaunchJsonField(model)
  val phases = cards.phases.associate { it.key to DapPhaseField(model, it) }
  val notifications = mutableListOf<String>()
  model.addListener { source -> notifications += source?.javaClass?.simpleName ?: "-" }
  fun show(step: String) {
    println("$step: ${notifications.size} notification(s) ${notifications.joinToString(prefix = "[", postfix = "]")}")
    notifications.clear()
    println("  template: ${DapLaunchJson.serialize(model.template()).replace(Regex("\\s*\n\\s*"), " ")}")
    for (card in cards.cards) {
      val phase = (card as? DapCommandCard)?.let { DapCardResolver.activePhase(it, cards.phases, model.template()) }
      println("  card ${card.id}: ${if (DapCardResolver.isActive(card, cards.phases, model.template())) "on" else "off"}${phase?.let { " in $it" } ?: ""}")
    }
    println("  card edits: ${DapCardResolver.hasCardEdits(model, cards)}")
    phases.values.forEach { println("  field ${it.phase.key}: '${it.textField.text}'${if (it.textField.isEditable) "" else " (read-only)"}") }
    println("  JSON field: ${if (json.isTextValid) "valid" else "invalid"}, ${json.getText().lines().size} line(s)")
  }
  show("loaded")
  var i = 0
  while (i < steps.size) {
    val card = { id: String -> cards.cards.first { it.id == id } }
    val step = when (steps[i]) {
      "add" -> { DapCardResolver.add(model, card(steps[i + 1])); 2 }
      "remove" -> { DapCardResolver.remove(model, cards.phases, card(steps[i + 1])); 2 }
      "move" -> { DapCardResolver.relocate(model, cards.phases, card(steps[i + 1]) as DapCommandCard, steps[i + 2]); 3 }
      "reset" -> { DapCardResolver.reset(model, cards); 1 }
      "json" -> { json.editorField.text = steps[i + 1]; 2 }
      "phase" -> { phases.getValue(steps[i + 1]).textField.text = steps[i + 2]; 3 }
      else -> error("unknown step ${steps[i]}")
    }
    show(steps.subList(i, i + step).joinToString(" "))
    i += step
  }
}

/**
 * Targets: opens the project with the played Blueprint targets plug-in and prints the
 * targets found, looked up, their axes, resolutions (cached), the target of a process running a
 * built program, and for each `.bp` file its anchors, run markers and module tooltips.
 */
private fun targets(args: List<String>) {
  val project = ProjectManager.getInstance().loadAndOpenProject(args[0])
  val targets = DapTargets.getInstance(project)
  val root = LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!
  runBlocking {
    val found = targets.find(DapTargetQuery(directory = root))
    println("targets: ${found.joinToString { "${it.displayName} (${it.kind})" }}")
    println("tests: ${targets.find(DapTargetQuery(kinds = setOf(DapTargetKind.TEST))).joinToString { it.displayName }}")
    for (target in found) {
      val selection = DapTargetSelection(target.id, mapOf("abi" to "x86_64"))
      println("${target.id.key}: lookup ${targets.lookup(target.id)?.displayName}, axes ${targets.axes(selection).joinToString { a -> "${a.id}=${a.values?.joinToString("|") { v -> v.id + if (v.available) "" else " (unavailable)" }} default ${a.default}" }}")
      val resolved = targets.resolve(selection, DapRequestKind.LAUNCH)
      println("  resolved: program ${resolved.getProgram()}, cwd ${resolved.getCwd()}, ${resolved.diagnostics.joinToString { it.render() }.ifEmpty { "no diagnostics" }}")
      var cached = targets.cachedResolution(selection, DapRequestKind.ATTACH)
      println("  cached for attach: ${cached?.getOrNull()?.getProgram()}")
      withTimeout(5000) { while (cached == null) { delay(10); cached = targets.cachedResolution(selection, DapRequestKind.ATTACH) } }
      println("  cached for attach, once resolved in the background: ${cached!!.getOrNull()?.getProgram()}")
    }
    println("unknown: ${runCatching { targets.resolve(DapTargetSelection(DapTargetId("blueprint", "nope")), DapRequestKind.LAUNCH) }.exceptionOrNull()?.message}")
    for (program in args.drop(1)) {
      val process = ProcessBuilder(program).start()
      val match = targets.identify(DapIdentifyQuery(process = DapProcessRef.Pid(process.pid(), executablePath = program)))
      println("process ${process.pid()} ($program): ${match?.let { "${it.selection.targetId.key} ${it.confidence}" }}")
      process.destroy()
    }
  }
  val contributors = RunLineMarkerContributor.EXTENSION.allForLanguageOrAny(SoongLanguage.INSTANCE)
  Files.walk(Path.of(project.basePath!!)).use { it.filter { p -> p.toString().endsWith(".bp") }.sorted().toList() }.forEach { path ->
    val psi = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString())!!)!!
    println("file $path")
    targets.anchorsIn(psi).forEach { println("  anchor '${it.element.text}' at ${it.element.textRange.startOffset}: ${it.target.displayName}") }
    var leaf: PsiElement? = PsiTreeUtil.getDeepestFirst(psi)
    while (leaf != null) {
      contributors.mapNotNull { it.getInfo(leaf!!) }.forEach { info ->
        println("  run marker '${leaf!!.text}' at ${leaf!!.textRange.startOffset}: ${info.tooltipProvider?.apply(leaf)} [${info.actions.joinToString { a -> a.templateText }}]")
      }
      leaf = PsiTreeUtil.nextLeaf(leaf)
    }
    // The Blueprint annotator's module-name tooltips (a module with a run marker is runnable).
    val annotator = LanguageExtension<Annotator>("com.intellij.annotator").forLanguage(SoongLanguage.INSTANCE)!!
    val holder = AnnotationHolderImpl()
    PsiTreeUtil.processElements(psi) { holder.setCurrentElement(it); annotator.annotate(it, holder); true }
    holder.filter { it.tooltip?.contains("target ") == true }.forEach {
      println("  module ${it.range.substring(psi.text)}: ${it.tooltip!!.replace("<br/>", " ").replace(Regex("<[^>]+>|&ensp;"), "").replace("&#39;", "'")}")
    }
  }
}

/** Hover: the expression a hover at each `line:column` (1-based) of the file would evaluate. */
private fun hover(args: List<String>) {
  val project = ProjectManager.getInstance().loadAndOpenProject(File(args[0]).absoluteFile.parent)
  val file = LocalFileSystem.getInstance().findFileByPath(File(args[0]).absolutePath)!!
  val text = String(file.contentsToByteArray())
  val highlighter = (file.fileType as? LanguageFileType)?.let { SyntaxHighlighterFactory.getSyntaxHighlighter(it.language, project, file) }
  println("highlighter: ${highlighter?.javaClass?.simpleName ?: "none (keyword list)"}")
  for (position in args.drop(1)) {
    val (line, column) = position.split(':').map { it.toInt() }
    val offset = text.lineSequence().take(line - 1).sumOf { it.length + 1 } + column - 1
    val range = DapHoverExpressionExtractor.extract(text, offset, highlighter)
    println("$position '${text.lines()[line - 1].trim()}': ${range?.let { "'${it.substring(text)}'" } ?: "(nothing to evaluate)"}")
  }
}

/** Capabilities: the adapter's capabilities from an `initialize` response body, then each `capabilities` event merged in. */
private fun capabilities(args: List<String>) {
  val gson = MessageJsonHandler(emptyMap()).gson
  fun read(path: String) = gson.fromJson(File(path).readText(), Capabilities::class.java)
  fun flags(caps: DapCapabilities) = DapCapabilities::class.java.methods
    .filter { it.name.startsWith("getSupport") && it.returnType == Boolean::class.java && it.invoke(caps) == true }
    .map { it.name.removePrefix("get").replaceFirstChar(Char::lowercase) }.sorted()
  var caps = DapCapabilities(read(args[0]))
  println("initialize: ${flags(caps).joinToString()}")
  println("  exception filters: ${caps.exceptionBreakpointFilters?.joinToString { "${it.filter} '${it.label}'${if (it.default) " (default)" else ""}" } ?: "none sent"}")
  for (path in args.drop(1)) {
    val merged = caps.mergeEvent(read(path))
    if (merged == null) {
      println("event ${File(path).name}: no change")
      continue
    }
    val added = flags(merged) - flags(caps).toSet()
    println("event ${File(path).name}: ${if (added.isEmpty()) "no new flags" else "adds " + added.joinToString()}; exception filters ${merged.exceptionBreakpointFilters?.map { it.filter }}")
    caps = merged
  }
}
