package com.android.altlang.examples

import com.android.altlang.dap.adapterkit.attach.AttachPreflight
import com.android.altlang.dap.adapterkit.image.GnuBuildIdLayout
import com.android.altlang.dap.adapterkit.image.NativeImages
import com.android.altlang.dap.adapterkit.provision.AdapterPlatform
import com.android.altlang.dap.adapterkit.transport.TcpAfterStartupBlueprint
import com.android.altlang.dap.adapterkit.transport.TcpConnectorConfig
import com.android.altlang.dap.adapterkit.transport.TcpFromServerOutputBlueprint
import com.android.altlang.dap.adapterkit.transport.TcpListenForAdapterBlueprint
import com.android.altlang.dap.adapterkit.transport.connect
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapHostPort
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapErrors
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapTransport
import com.android.altlang.dap.core.client.DapWireDirection
import com.android.altlang.dap.core.client.DapWireMessage
import com.android.altlang.dap.core.evaluation.DapHoverExpressionExtractor
import com.android.altlang.dap.core.run.DapAdapterLauncher
import com.android.altlang.dap.core.run.DapRegistry
import com.android.altlang.dap.core.run.DapRunMode
import com.android.altlang.dap.core.run.DapTransportBlueprint
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.core.session.DapSessionTeardown
import com.android.altlang.dap.core.symbols.DapImageRef
import com.android.altlang.dap.core.symbols.DapSymbolStep
import com.android.altlang.dap.lldbkit.LldbCommandLine
import com.android.altlang.dap.lldbkit.LldbCommands
import com.android.altlang.dap.lldbkit.LldbRemotePlatform
import com.android.altlang.dap.lldbkit.LldbSettings
import com.android.altlang.dap.lldbkit.LldbSymbolLocator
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
import com.android.altlang.examples.other.registerDapLanguagePlugin
import com.android.altlang.examples.other.registerDapTargetsAndCardsPlugins
import com.android.altlang.lldb.LldbDebugConfig
import com.android.altlang.lldb.LldbDefaultsConfigFactory
import com.android.altlang.lldb.LldbPathMapper
import com.android.altlang.lldb.applyLldbClientLaunchEnvironment
import com.android.altlang.soong.SoongLanguage
import com.android.sdklib.devices.Abi
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.ide.plugins.PluginLoader
import com.intellij.lang.LanguageExtension
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.testFramework.LightVirtualFile
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

/**
 * Plays the IDE, and the plug-ins that hand in targets and cards, for the DAP debugger (part 002).
 * It loads the altlang plug-in (with the Blueprint one, whose files the played targets plug-in
 * reads) and runs one job, named by its first argument:
 *
 *   template [--attach] <template.json> [--defaults <defaults.json>] <step>...   launch templates
 *   targets <project folder> [<program>...]                                        targets, run markers
 *   hover <file> <line:column>...                                                  hover expressions
 *   capabilities <initialize response body.json> <capabilities event body.json>... capability flags
 *   image [--debug-dir <dir>] <file>...                    native image identity, .build-id debug path
 *   preflight [--os linux|mac] [--proc-root <dir>] [--user <name>] [--container] [--dev-mode <status>] [--child] <pid>...
 *   lldb-command <command>...                              lldb command lines: tokens, quoting, recognition
 *   lldb-build                                             the typed settings/target commands, recognised back
 *   lldb-settings <commands file> [<image>...]             replayed settings and where lldb looks for symbols
 *   lldb-config device-attach|device-launch|host-launch [<option>...]   lldb configurations
 *   lldb-paths <project folder>                            plug-in layout paths, launch environment, health report
 *   tcp after-start|dial <host:port>|from-output <pattern>|listen -- <adapter command>...   TCP transports
 *   registry                                               descriptors, profiles, bindings, default adapters
 *   jdwp <port> [<port with nothing listening>]                                    Java debugger over JDWP
 *   run <work folder> [--adapter <file>] [--connect <host:port>] [--program <file>] [<argument>...]   run without debugging
 *   debug <file.c> <step>...                               a debug session through the bundled lldb-dap (DapDebugRun.kt)
 */
fun main(args: Array<String>) {
  if (args.isEmpty()) {
    System.err.println("usage: DapExample <job> <arguments> (see the README)")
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
    "image" -> image(rest)
    "preflight" -> preflight(rest)
    "lldb-command" -> lldbCommand(rest)
    "lldb-build" -> lldbBuild()
    "lldb-settings" -> lldbSettings(rest)
    "lldb-config" -> lldbConfig(rest)
    "lldb-paths" -> lldbPaths(rest)
    "tcp" -> tcp(rest)
    "registry" -> registry()
    "jdwp" -> jdwp(rest)
    "run" -> run(rest)
    "debug" -> debug(rest)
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

/** Takes `--name value` out of [args]; null when it is absent. */
private fun MutableList<String>.option(name: String): String? {
  val index = indexOf(name).takeIf { it >= 0 } ?: return null
  return this[index + 1].also { subList(index, index + 2).clear() }
}

/** Takes every `--name value` out of [args]. */
private fun MutableList<String>.options(name: String): List<String> = generateSequence { option(name) }.toList()

/** Job 1: the identity of each native image, and its debug file under `--debug-dir`'s `.build-id` layout. */
private fun image(args: List<String>) {
  val rest = args.toMutableList()
  val debugDir = rest.option("--debug-dir")?.let(Path::of)
  for (file in rest) {
    val identity = NativeImages.read(Path.of(file))
    println("$file:")
    if (identity == null) {
      println("  not an ELF or Mach-O image")
      continue
    }
    println("  format: ${identity.format}, 64-bit: ${identity.is64Bit}")
    println("  build ids: ${identity.buildIds}")
    println("  debug link: ${identity.debugLink}, debug info: ${identity.hasDebugInfo}")
    println("  soname: ${identity.soname}, needed: ${identity.needed}")
    val buildId = identity.buildId
    if (debugDir != null && buildId != null) {
      val path = GnuBuildIdLayout.path(debugDir, buildId)
      val found = path?.let { NativeImages.read(it) }
      val state = when {
        path == null || !Files.exists(path) -> "absent"
        found == null -> "present, not an ELF or Mach-O image"
        found.matches(buildId) -> "present, same build id"
        else -> "present, other build ids ${found.buildIds}"
      }
      println("  .build-id debug file: $path ($state)")
    }
  }
}

/** Job 2: the attach preflight of each pid, on this machine or on the one the options describe. */
private fun preflight(args: List<String>) {
  val rest = args.toMutableList()
  val defaults = AttachPreflight.Host()
  val os = rest.option("--os")?.let(AdapterPlatform::normalizeOs) ?: defaults.os
  val procRoot = rest.option("--proc-root")?.let(Path::of) ?: defaults.procRoot
  val user = rest.option("--user") ?: defaults.currentUser
  val devMode = rest.option("--dev-mode")
  val container = rest.remove("--container") || defaults.inContainer
  val pids = rest.filter { it != "--child" }.map { it.toLong() }.toMutableList()
  val child = if ("--child" in rest) ProcessBuilder("sleep", "30").start() else null
  child?.let { pids += it.pid(); println("started child ${it.pid()}") }
  val host = AttachPreflight.Host(
    os = os, procRoot = procRoot, inContainer = container, currentUser = user,
    developerModeStatus = { devMode ?: defaults.developerModeStatus() },
  )
  println("host: os $os, /proc at $procRoot, user $user, in container $container")
  for (pid in pids) {
    val diagnostics = AttachPreflight.forPtraceAttach(pid, host)
    println("pid $pid: ${if (diagnostics.isEmpty()) "no findings" else ""}")
    diagnostics.forEach { println("  ${it.severity} ${it.code}: ${it.render()}") }
  }
  child?.destroy()
}

/** Job 3: how lldb reads each command line. */
private fun lldbCommand(args: List<String>) {
  for (command in args) {
    println("$command")
    println("  tokens: ${LldbCommandLine.tokenize(command).joinToString(" ") { "<$it>" }}")
    println("  raw command: ${LldbCommandLine.isRawCommand(command)}")
    if (LldbCommandLine.isRawCommand(command)) println("  raw text: ${LldbCommandLine.preprocessRawCommand(command)}")
    println("  recognised: ${LldbCommands.recognize(command)}")
    val last = LldbCommandLine.tokenize(command).lastOrNull() ?: continue
    println("  last token escaped: ${LldbCommandLine.escape(last)}, quoted: ${LldbCommandLine.quote(last)}," +
      " for raw commands: ${LldbCommandLine.escapeForRawCommand(last)}, ${LldbCommandLine.quoteForRawCommand(last)}")
  }
}

/** Job 3: the typed commands, each recognised back. */
private fun lldbBuild() {
  val dirs = listOf(Path.of("/sym"), Path.of("/my symbols"))
  val commands = listOfNotNull(
    LldbCommands.debugFileSearchPaths(dirs),
    LldbCommands.globalDebugFileSearchPaths(dirs),
    LldbCommands.globalExecSearchPaths(dirs),
    LldbCommands.appendExecSearchPaths(dirs),
    LldbCommands.targetEnvVars(mapOf("GREETING" to "hello world", "EMPTY" to "")),
    LldbCommands.targetRunArgs(listOf("--name", "a \"quoted\" arg")),
    LldbCommands.globalSourceMap(listOf("/build" to "/home/me/src")),
    LldbCommands.objectMap(listOf("/system/lib" to Path.of("/out/symbols/system/lib"))),
    LldbCommands.clear("target.exec-search-paths"),
  ) + LldbCommands.moduleSearchPaths(listOf("/system/lib64" to Path.of("/out/lib64")))
  for (command in commands) {
    println(command)
    println("  recognised: ${LldbCommands.recognize(command)}")
  }
}

/** Job 4: settings replayed from a file of startup commands (and DEBUGINFOD_URLS), and the symbol search for each image. */
private fun lldbSettings(args: List<String>) {
  val commands = Files.readAllLines(Path.of(args[0])).filter { it.isNotBlank() }
  val environment = System.getenv().filterKeys { it == LldbSettings.DEBUGINFOD_URLS_ENV }
  val settings = LldbSettings.parse(commands, environment)
  println("debug file search paths: ${settings.debugFileSearchPaths}")
  println("exec search paths: ${settings.execSearchPaths}")
  println("external lookup: ${settings.enableExternalLookup}, debuginfod: ${settings.debuginfodUrls}")
  println("module cache: ${settings.useModuleCache} ${settings.moduleCacheDirectory}, auto download: ${settings.autoDownload}")
  println("platform: ${settings.platformName}, sysroot: ${settings.sysroot}")
  println("symbol files: ${settings.symbolFiles}, opaque: ${settings.opaqueCommands}")
  val locator = LldbSymbolLocator(settings)
  for (image in args.drop(1)) {
    val (path, platform) = if (image.startsWith("android:")) {
      image.removePrefix("android:") to DapExecutionPlatform.Device("emulator-5554", "adb", "android", "arm64")
    }
    else image to DapExecutionPlatform.localHost()
    val identity = if (platform is DapExecutionPlatform.LocalHost) NativeImages.read(Path.of(path)) else null
    val resolution = locator.resolve(DapImageRef(path, identity?.buildId, identity?.debugLink, platform))
    println("$image: object ${resolution.objectFile}, symbols ${resolution.symbolFile}, has symbols ${resolution.hasSymbols}, exact ${resolution.exact}")
    for (step in resolution.steps) {
      when (step) {
        is DapSymbolStep.Probed -> println("  ${step.outcome} ${step.candidate}  (${step.source})")
        is DapSymbolStep.External -> println("  EXTERNAL ${step.source}: ${step.description}")
      }
    }
  }
}

/**
 * Job 5: an lldb configuration. Options: `--abi <name>`, `--api <level>`, `--art`, `--socket <url>`,
 * `--macros`, `--sysroot <dir>`, `--debug-dir <dir>`, `--search <dir>`, `--source-map <from>=<to>`,
 * `--module <device dir>=<host dir>`, `--rust <script>`, `--program <file>`, `--remote <device path>`,
 * `--arg <argument>`, `--env <name>=<value>`, `--command <startup command>`, `--perf-log`.
 */
private fun lldbConfig(args: List<String>) {
  val rest = args.drop(1).toMutableList()
  val abi = rest.option("--abi")?.let { name -> Abi.values().first { it.toString() == name } }
  val api = rest.option("--api")?.toInt()
  val art = rest.remove("--art")
  val macros = rest.remove("--macros")
  val perfLog = rest.remove("--perf-log")
  val socket = rest.option("--socket")
  val sysroot = rest.option("--sysroot")?.let(Path::of)
  val debugDirs = rest.options("--debug-dir").map(Path::of)
  val searchDirs = rest.options("--search").map(Path::of)
  val sourceMap = rest.options("--source-map").associate { it.substringBefore('=') to it.substringAfter('=') }
  val modules = rest.options("--module").associate { it.substringBefore('=') to Path.of(it.substringAfter('=')) }
  val rust = rest.options("--rust").map(Path::of)
  val program = rest.option("--program")?.let(Path::of)
  val remote = rest.option("--remote")
  val programArgs = rest.options("--arg")
  val env = rest.options("--env").associate { it.substringBefore('=') to it.substringAfter('=') }
  val startup = rest.options("--command")
  val config: LldbDebugConfig = runCatching { when (args[0]) {
    "device-attach" -> LldbDefaultsConfigFactory.createDeviceAttachDefaults(
      abi = abi, deviceApiLevel = api, isArtJni = art, debugFileSearchPaths = debugDirs, symbolSearchPaths = searchDirs,
      sourceMappings = sourceMap, moduleSearchPaths = modules, sysroot = sysroot, rustVisualizerPaths = rust,
      customStartupCommands = startup, useMacroVariables = macros, socketUrl = socket, attachPerformanceLogging = perfLog,
    )
    "device-launch" -> LldbDefaultsConfigFactory.createDeviceLaunchDefaults(
      abi = abi, program = program, remoteBinaryPath = remote, programArgs = programArgs, environmentVariables = env,
      debugFileSearchPaths = debugDirs, symbolSearchPaths = searchDirs, sourceMappings = sourceMap, moduleSearchPaths = modules,
      sysroot = sysroot, rustVisualizerPaths = rust, isArtJni = art, deviceApiLevel = api, customStartupCommands = startup,
      useMacroVariables = macros, socketUrl = socket,
    )
    "host-launch" -> LldbDefaultsConfigFactory.createHostLaunchDefaults(
      program = program, programArgs = programArgs, environmentVariables = env, debugFileSearchPaths = debugDirs,
      symbolSearchPaths = searchDirs, sourceMappings = sourceMap, moduleSearchPaths = modules, rustVisualizerPaths = rust,
      customStartupCommands = startup,
    )
    else -> error("unknown configuration ${args[0]}")
  } }.getOrElse { println("${it.javaClass.simpleName}: ${it.message}"); return }
  println("program: ${config.program} ${config.programArgs}, remote: ${config.remoteBinaryPath}, env: ${config.environmentVariables}")
  println("sysroot: ${config.sysroot}, disable ASLR: ${config.disableAslr}, performance logs: ${config.performanceLogPaths}")
  for ((name, commands) in listOf("init" to config.initCommands, "pre-run" to config.preRunCommands,
    "post-run" to config.postRunCommands, "launch" to config.launchCommands)) {
    println("$name commands:")
    // The long step-avoid expression is cut short.
    commands.forEach { println("  ${if (it.length > 120) it.take(117) + "..." else it}") }
  }
  // A device's platform connects to a host and port; a socket of another form has no such lines.
  val port = socket?.substringAfterLast(':')?.toIntOrNull()
  if (socket != null && port != null) {
    val device = DapExecutionPlatform.Device("emulator-5554", "adb", "android", "arm64",
      DapHostPort(socket.substringAfter("://").substringBeforeLast(':'), port))
    println("remote platform commands for $device: ${LldbRemotePlatform.commands(device, sysroot?.toString())}")
  }
}

/**
 * Job 6: where the plug-in's lldb lives (from `-Didea.plugins.path`), the environment lldb-dap
 * gets, the built-in adapter's spawn command, and the health report action's report.
 */
private fun lldbPaths(args: List<String>) {
  val mapper = service<LldbPathMapper>()
  val paths = listOf<Pair<String, () -> Path>>(
    "lldb-dap" to { mapper.getHostExecutable("lldb-dap") },
    "PYTHONHOME" to mapper::getHostExecutablePythonHome,
    "PYTHONPATH" to mapper::getHostExecutablePythonPath,
    "python lib" to mapper::getHostExecutablePythonLib,
    "lldb-server" to { mapper.getLldbServer() },
    "arm64-v8a lldb-server" to { mapper.getLldbServer(Abi.ARM64_V8A) },
    "start_lldb_server.sh" to mapper::getStartLldbServer,
  )
  for ((name, path) in paths) println("$name: ${runCatching(path).getOrElse { "error: ${it.message}" }}")
  val environment = mutableMapOf("PATH" to "/usr/bin", "LD_LIBRARY_PATH" to "/opt/lib")
  runCatching { applyLldbClientLaunchEnvironment(environment) }
    .onSuccess { println("launch environment: $environment") }
    .onFailure { println("launch environment: error: ${it.message}") }
  // The played language plug-in hands in the C profile, bound by default to the bundled adapter.
  registerDapLanguagePlugin()
  val entry = DapRegistry.instance.entryFor("c")
  val descriptor = DapRegistry.instance.adapterDescriptor(entry.defaultAdapterId)
  runCatching { descriptor.spawnSpec(descriptor.provision()) }
    .onSuccess { println("${descriptor.displayName} spawns: ${it.command.joinToString(" ")}") }
    .onFailure { println("${descriptor.displayName}: ${it.javaClass.simpleName}: ${it.message}") }

  val project = ProjectManager.getInstance().loadAndOpenProject(args[0])
  val action = ActionManager.getInstance().getAction("com.android.altlang.lldb.LldbInstallationHealthReportAction")
  val event = AnActionEvent(project)
  action.update(event)
  println("health report action enabled: ${event.presentation.isEnabledAndVisible}")
  action.actionPerformed(event)
  for (file in FileEditorManager.getInstance(project).openFiles) {
    println("opened ${file.name}:")
    print((file as LightVirtualFile).content.toString().prependIndent("  ") + "\n")
  }
}

/**
 * Job 7: starts the adapter command (where `${port}` stands for the listener's port with `listen`)
 * and connects to it over TCP: at a known address once it listens, at the address a line of its
 * output announces, or by accepting its connection; then sends an `initialize` request and prints
 * the answer.
 */
private fun tcp(args: List<String>) {
  val separator = args.indexOf("--")
  val command = args.subList(separator + 1, args.size).toMutableList()
  val config = TcpConnectorConfig(readyTimeout = 10.seconds)
  if (args[0] == "dial") return dial(args[1], command)
  val blueprint: DapTransportBlueprint = when (args[0]) {
    "after-start" -> args[1].let { TcpAfterStartupBlueprint(InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()), config) }
    "from-output" -> TcpFromServerOutputBlueprint(args[1], config = config)
    "listen" -> TcpListenForAdapterBlueprint(config).also { listener -> command.replaceAll { it.replace("\${port}", "${listener.port}") } }
    else -> error("unknown transport ${args[0]}")
  }
  println("starting: ${command.joinToString(" ")}")
  val process = ProcessBuilder(command).redirectErrorStream(true).start()
  Thread {
    process.inputStream.bufferedReader().forEachLine { println("adapter output: $it"); blueprint.offerOutputLine(it) }
  }.apply { isDaemon = true }.start()
  val started = System.nanoTime()
  try {
    val transport = runBlocking { blueprint.connectTransport(process) }!!
    println("connected after ${(System.nanoTime() - started) / 1_000_000} ms: ${transport.javaClass.simpleName}")
    println("initialize answered, exception filters: ${initialize(transport)}")
    transport.close()
  }
  catch (e: Exception) {
    println("failed after ${(System.nanoTime() - started) / 1_000_000} ms: ${e.message}")
  }
  finally {
    blueprint.close()
    process.destroy()
  }
}

/** Job 7: starts the adapter command, then dials it at [address] with `DapAdapterLauncher.connect` and initializes it. */
private fun dial(address: String, command: List<String>) {
  println("starting: ${command.joinToString(" ")}")
  val process = ProcessBuilder(command).redirectErrorStream(true).start()
  try {
    val connection = runBlocking {
      DapAdapterLauncher.connect(InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()))
    }
    val capabilities = runBlocking {
      connection.wireClient().initialize(InitializeRequestArguments().apply { adapterID = "lldb-dap"; clientID = "example" })
    }
    println("dialled $address; exception filters: ${capabilities.exceptionBreakpointFilters?.map { it.filter }}")
    connection.dispose()
  }
  finally {
    process.destroy()
  }
}

/** Initializes the adapter over [transport] with the DAP client and returns its exception filters. */
private fun initialize(transport: DapTransport): List<String>? {
  val client = DapClient(transport) { emptyList() }.apply { connect() }
  try {
    val capabilities = runBlocking { client.initialize(InitializeRequestArguments().apply { adapterID = "lldb-dap"; clientID = "example" }) }
    return capabilities.exceptionBreakpointFilters?.map { it.filter }
  }
  finally {
    client.dispose()
  }
}

/** Job 10: the registry's descriptors, profiles, bindings and default adapter per language, with a played language plug-in. */
private fun registry() {
  registerDapLanguagePlugin()
  val registry = DapRegistry.instance
  println("adapters: ${registry.adapterDescriptors().joinToString { "${it.id} (${it.displayName})" }}")
  println("profiles: ${registry.profiles().joinToString { "${it.id} ${it.fileExtensions.sorted()}" }}")
  for (entry in registry.all()) {
    println("${entry.profile.id}: default ${entry.defaultAdapterId}, candidates ${entry.adapterIds}")
  }
  for (adapter in registry.adapterDescriptors()) {
    println("${adapter.id} serves ${registry.profilesForAdapter(adapter.id).map { it.id }}")
  }
  for (name in listOf("main.c", "lib.rs", "notes.txt")) {
    val file = LocalFileSystem.getInstance().findFileByPath(Files.createTempDirectory("dap").resolve(name).also { Files.writeString(it, "") }.toString())!!
    println("$name: profile ${registry.profileForFile(file)?.id}")
  }
  for (language in listOf("c", "go")) {
    println("entry for $language: ${runCatching { registry.entryFor(language).defaultAdapterId }.getOrElse { it.message }}")
  }
  val target = DapRequestTarget.ProcessId(1234, "c")
  println("lldb-builtin request args for $target: " +
    mutableMapOf<String, Any?>().also { registry.adapterDescriptor("lldb-builtin").adjustRequestArgs(it, target) })
}

/**
 * Run: runs a program through the bundled adapter without debugging, as a run configuration would.
 * It lays out the plug-in folder under `<work folder>/plugins` (where `-Didea.plugins.path` points
 * unless given) so that `LldbPathMapper` finds `resources/lldb/bin/lldb-dap` (a link to `--adapter`,
 * default `stubs/bin/lldb-dap`), builds `<work folder>/hello.c` with `gcc -g` (or takes `--program`),
 * spawns the adapter (or dials the one running at `--connect <host:port>`), and prints the console,
 * the exit code, the wire log and how the adapter ended.
 */
private fun run(args: List<String>) {
  val rest = args.toMutableList()
  val adapterSource = Path.of(rest.option("--adapter") ?: "stubs/bin/lldb-dap").toAbsolutePath()
  val address = rest.option("--connect")
  val givenProgram = rest.option("--program")
  val work = Files.createDirectories(Path.of(rest.removeAt(0)).toAbsolutePath())
  val plugins = System.getProperty("idea.plugins.path") ?: work.resolve("plugins").toString().also { System.setProperty("idea.plugins.path", it) }
  val lldb = Files.createDirectories(Path.of(plugins, "com.android.altlang/resources/lldb"))
  Files.createDirectories(lldb.resolve("lib/python"))
  for ((name, target) in listOf("lldb-dap" to adapterSource, "lldb-server" to Path.of("/usr/bin/lldb-server-19"))) {
    val link = Files.createDirectories(lldb.resolve("bin")).resolve(name)
    Files.deleteIfExists(link)
    Files.createSymbolicLink(link, target)
  }
  println("plug-in folder: ${lldb.parent.parent}, lldb-dap -> $adapterSource")

  val program = givenProgram ?: work.resolve("hello").toString().also { hello ->
    Files.writeString(work.resolve("hello.c"), HELLO_C)
    val gcc = listOf("gcc", "-g", "-o", hello, work.resolve("hello.c").toString())
    println("building: ${gcc.joinToString(" ")} (exit ${ProcessBuilder(gcc).inheritIO().start().waitFor()})")
  }

  // The played language plug-in hands in the C profile, bound by default to the bundled adapter.
  registerDapLanguagePlugin()
  val entry = DapRegistry.instance.entryFor("c")
  val descriptor = DapRegistry.instance.adapterDescriptor(entry.defaultAdapterId)
  val console = ConsoleViewImpl(System.out)
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val (connection, handler) = try {
    runBlocking {
      if (address != null) {
        println("dialling the adapter at $address")
        DapAdapterLauncher.connect(InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())) to null
      } else {
        println("${descriptor.displayName}: ${descriptor.spawnSpec(descriptor.provision()).command.joinToString(" ")}")
        DapAdapterLauncher.launch(descriptor).let { it.client to it.processHandler }
      }
    }
  } catch (e: Exception) {
    println("adapter unavailable: ${e.javaClass.simpleName}: ${e.message}")
    return
  }
  handler?.let(console::attachToProcess)
  val client = connection.wireClient()
  val wire = mutableListOf<DapWireMessage>()
  scope.launch(start = CoroutineStart.UNDISPATCHED) { client.wireMessages.collect { synchronized(wire) { wire += it } } }

  val ended = CompletableDeferred<String>()
  println("running $program ${rest.joinToString(" ")}")
  DapRunMode.start(
    scope, connection, entry.profile, mapOf("program" to program, "args" to rest), console,
    onStartupFailure = { ended.complete("startup failed: ${DapErrors.toUserMessage(it)} (disconnection: ${DapErrors.isDisconnection(it)})") },
    onSessionEnded = { ended.complete("session ended, exit code $it") },
  )
  println(runBlocking { withTimeout(60_000) { ended.await() } })
  // The output is printed in batches; the last one comes shortly after the end.
  Thread.sleep(300)
  // Tears the adapter down as a session would: `disconnect` (ending the program if it still runs), then the connection.
  runBlocking { runCatching { DapSessionTeardown.run(client, DapSessionTeardown.Support(), DapRequestKind.LAUNCH) } }
    .onFailure { println("teardown: ${DapErrors.toUserMessage(it)}") }
  connection.dispose()
  handler?.let {
    // An adapter that outlives its connection is ended as the IDE would end it.
    val byItself = it.waitFor(3_000)
    if (!byItself) it.destroyProcess()
    println("adapter ended${if (byItself) "" else " when destroyed"}: exit code ${if (it.waitFor(5_000)) it.exitCode else "none"}")
  }
  scope.cancel()
  println("wire log:")
  val start = synchronized(wire) { wire.firstOrNull()?.timestampMillis ?: 0 }
  synchronized(wire) { wire.toList() }.forEach {
    val arrow = if (it.direction == DapWireDirection.OUTGOING) "->" else "<-"
    println("  +${it.timestampMillis - start}ms $arrow ${if (it.rawJson.length > 150) it.rawJson.take(147) + "..." else it.rawJson}")
  }
}


private const val HELLO_C = """#include <stdio.h>

int main(int argc, char **argv) {
  printf("hello from %s\n", argv[0]);
  for (int i = 1; i < argc; i++) printf("  argument %d: %s\n", i, argv[i]);
  fprintf(stderr, "\033[31ma red line on stderr\033[0m\n");
  return 3;
}
"""
