/*
 * Provides DAP targets and debugger cards, then registers them. `BlueprintTargetsProvider` walks
 * every `.bp` file under the project's base path on each `find`, `lookup`, `identify` and
 * `resolve` call, and caches nothing. It keeps module definitions whose type is a key of `KINDS`
 * and which have a name, and turns each into a target whose id and display name are that name.
 * `resolve` maps a target to its built program and adds a warning when the program file is absent.
 * The two card providers return card sets for the host to combine.
 * `registerDapTargetsAndCardsPlugins` registers all three classes under a single plug-in
 * descriptor.
 */
package com.android.altlang.examples.other

import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.runkit.cards.DapCardCategory
import com.android.altlang.dap.runkit.cards.DapCardContext
import com.android.altlang.dap.runkit.cards.DapCardProvider
import com.android.altlang.dap.runkit.cards.DapCardSet
import com.android.altlang.dap.runkit.cards.DapCommandCard
import com.android.altlang.dap.runkit.cards.DapCommandPhase
import com.android.altlang.dap.runkit.cards.DapPropertyCard
import com.android.altlang.dap.targets.DapArtifact
import com.android.altlang.dap.targets.DapAxisValue
import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapPlainTarget
import com.android.altlang.dap.targets.DapResolvedTarget
import com.android.altlang.dap.targets.DapTarget
import com.android.altlang.dap.targets.DapTargetAnchor
import com.android.altlang.dap.targets.DapTargetAxis
import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetKind
import com.android.altlang.dap.targets.DapTargetMatch
import com.android.altlang.dap.targets.DapTargetQuery
import com.android.altlang.dap.targets.DapTargetSelection
import com.android.altlang.dap.targets.DapTargetsProvider
import com.android.altlang.dap.targets.DapTargetsProviderFactory
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.nameValue
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Files
import java.nio.file.Path

/**
 * Plays a build-system plug-in that hands in DAP targets: each `cc_binary` and `cc_test` module of
 * the project's `.bp` files is a target, built to `out/host/linux-x86/bin/<name>`, anchored at its
 * module type.
 */
class BlueprintTargetsProviderFactory : DapTargetsProviderFactory {
  /**
   * A new provider is built for each project; it holds no state besides the project.
   */
  override fun create(project: Project): DapTargetsProvider = BlueprintTargetsProvider(project)
}

class BlueprintTargetsProvider(private val project: Project) : DapTargetsProvider {
  /**
   * This id becomes the namespace of every `DapTargetId` built here, so `lookup` only matches ids
   * created by this provider.
   */
  override val id = "blueprint"

  /**
   * `basePath!!` throws for a project that has no base path.
   */
  private val root: Path get() = Path.of(project.basePath!!)

  /**
   * The walk is recursive, and `use` closes its stream. Sorting by path makes the module order
   * stable. A file whose PSI is not a `BlueprintFile` contributes nothing, and a path that the VFS
   * cannot find fails on `!!`.
   */
  private fun modules(): List<Pair<VirtualFile, BlueprintModuleDef>> =
    Files.walk(root).use { paths -> paths.filter { it.toString().endsWith(".bp") }.sorted().toList() }.flatMap { path ->
      val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
      val psi = PsiManager.getInstance(project).findFile(file) as? BlueprintFile ?: return@flatMap emptyList()
      runnableModules(psi).map { file to it }
    }

  /**
   * `findChildrenOfType` collects nested definitions at any depth. Dropping unnamed modules here
   * is what the `nameValue!!` calls in `target` rely on.
   */
  private fun runnableModules(file: BlueprintFile): List<BlueprintModuleDef> =
    PsiTreeUtil.findChildrenOfType(file, BlueprintModuleDef::class.java)
      .filter { it.moduleType.text in KINDS && it.nameValue != null }

  private fun target(module: BlueprintModuleDef): DapTarget =
    DapPlainTarget(DapTargetId(id, module.nameValue!!), module.nameValue!!, KINDS.getValue(module.moduleType.text), setOf("C"))

  /**
   * File and directory filters apply before targets are built. The directory check appends "/" so
   * that `/a/b` does not match `/a/bc/x.bp`. `take` runs last, so a limit of 2 returns the first
   * two targets that pass every filter.
   */
  override suspend fun find(query: DapTargetQuery): List<DapTarget> =
    modules().filter { (file, _) ->
      (query.file == null || query.file == file) && (query.directory == null || file.path.startsWith(query.directory!!.path + "/"))
    }.map { target(it.second) }
      .filter { (query.kinds == null || it.kind in query.kinds!!) && (query.text.isNullOrBlank() || query.text!! in it.displayName) }
      .take(query.limit)

  /**
   * The search is linear and returns the first match, so two modules with the same name resolve to
   * the one in the earlier `.bp` path.
   */
  override suspend fun lookup(id: DapTargetId): DapTarget? = modules().map { target(it.second) }.firstOrNull { it.id == id }

  /**
   * Every target gets the same single ABI axis, with `x86_64` as the default and `arm64-v8a`
   * listed but unavailable; `partial` is not consulted.
   */
  override suspend fun axes(target: DapTarget, partial: Map<String, String>): List<DapTargetAxis> =
    listOf(DapTargetAxis("abi", "ABI", listOf(DapAxisValue("x86_64", "x86_64"), DapAxisValue("arm64-v8a", "arm64-v8a", available = false)), "x86_64"))

  /**
   * Unknown ids give null. For a target named `hello` with root `/src`, the program is
   * `/src/out/host/linux-x86/bin/hello`. If that file is missing, the target still resolves but
   * carries a `symbols.missing` warning.
   */
  override suspend fun resolve(selection: DapTargetSelection, purpose: DapRequestKind): DapResolvedTarget? {
    val target = lookup(selection.targetId) ?: return null
    val program = root.resolve("out/host/linux-x86/bin/${target.displayName}")
    val diagnostics = if (Files.exists(program)) emptyList() else
      listOf(DapDiagnostic(DapDiagnostic.Severity.WARNING, "symbols.missing", "$program is not built", "build ${target.displayName}"))
    return DapResolvedTarget(
      selection, DapExecutionPlatform.localHost(), target.languageIds, artifact = DapArtifact(program), diagnostics = diagnostics,
      requestArgs = mapOf(DapResolvedTarget.KEY_PROGRAM to program.toString(), DapResolvedTarget.KEY_CWD to root.toString()),
    )
  }

  override suspend fun identify(query: DapIdentifyQuery): DapTargetMatch? {
    // Only `Pid` references with an executable path can be identified; the last path segment is
    // the name, for example `/x/y/hello` gives `hello`.
    val name = (query.process as? DapProcessRef.Pid)?.executablePath?.substringAfterLast('/') ?: return null
    val target = modules().map { target(it.second) }.firstOrNull { it.displayName == name } ?: return null
    // A name equal to a module's name is reported with `EXACT` confidence.
    return DapTargetMatch(DapTargetSelection(target.id), DapTargetMatch.Confidence.EXACT)
  }

  /**
   * Each anchor sits on the first leaf of the module-type token; files that are not Blueprint
   * files yield no anchors.
   */
  override fun anchorsIn(file: PsiFile): List<DapTargetAnchor> =
    (file as? BlueprintFile)?.let(::runnableModules).orEmpty()
      .map { DapTargetAnchor(PsiTreeUtil.getDeepestFirst(it.moduleType), target(it)) }

  private companion object {
    /**
     * Only these two module types produce targets; every other module type is ignored.
     */
    val KINDS = mapOf("cc_binary" to DapTargetKind.EXECUTABLE, "cc_test" to DapTargetKind.TEST)
  }
}

/** Plays an lldb-dap plug-in's cards: two command phases, a command card and two property cards. */
internal class LldbCardProvider : DapCardProvider {
  override fun cardSet(context: DapCardContext): DapCardSet? {
    // This provider contributes cards only when the adapter is `lldb-builtin`.
    if (context.adapterId != "lldb-builtin") return null
    val category = DapCardCategory("lldb", "LLDB")
    // The command card's `defaultPhaseKey` refers to a phase declared in this set. The wait-for
    // card applies only to ATTACH requests and sets no inactive value.
    return DapCardSet(
      phases = listOf(
        DapCommandPhase("initCommands", "Init", "Commands run when lldb starts"),
        DapCommandPhase("preRunCommands", "Pre-run", "Commands run before the program starts"),
      ),
      cards = listOf(
        DapCommandCard("skip-std", "Skip std::", "Step over std:: functions", category,
          canonicalCommand = "settings set target.process.thread.step-avoid-regexp ^std::", defaultPhaseKey = "initCommands"),
        DapPropertyCard("stop-on-entry", "Stop on entry", "Stop at the program's first instruction", category,
          key = "stopOnEntry", activeValue = true, inactiveValue = false),
        DapPropertyCard("wait-for", "Wait for process", "Attach to the next process of that name", category,
          requestKinds = setOf(DapRequestKind.ATTACH), key = "waitFor", activeValue = true),
      ),
      groupTitle = "LLDB",
    )
  }
}

/** Plays a second plug-in's cards for every adapter: a phase already given (its name is dropped) and a command card. */
internal class SignalCardProvider : DapCardProvider {
  /**
   * The set is returned for every adapter. Its phase reuses the key `initCommands`, and its card
   * defaults to `preRunCommands`, a phase declared only in `LldbCardProvider`'s set.
   */
  override fun cardSet(context: DapCardContext) = DapCardSet(
    phases = listOf(DapCommandPhase("initCommands", "Startup", "Commands run first")),
    cards = listOf(
      DapCommandCard("pass-sigpipe", "Pass SIGPIPE", "Let the program handle SIGPIPE", DapCardCategory("signals", "Signals"),
        canonicalCommand = "process handle SIGPIPE -n false -p true -s false", defaultPhaseKey = "preRunCommands"),
    ),
  )
}

/** Registers, as the host would from their plugin.xml files, the plug-ins above: the targets provider and the two card providers. */
fun registerDapTargetsAndCardsPlugins() {
  // The descriptor is paired with the code location and class loader of these classes, whose names
  // are passed as the implementation attributes.
  val plugin = IdeaPluginDescriptorImpl("com.android.altlang.examples.dap", "DAP targets and cards",
    LldbCardProvider::class.java.protectionDomain.codeSource.location, LldbCardProvider::class.java.classLoader)
  fun register(point: String, implementation: Class<*>) =
    PluginLoader.area.registerExtension(point, ExtensionsAreaImpl.Declaration(plugin, mapOf("implementation" to implementation.name)))
  register("com.android.altlang.dap.targetsProvider", BlueprintTargetsProviderFactory::class.java)
  // Both card providers are registered on the same extension point, so the host receives two card
  // sets.
  register("com.android.altlang.dap.cardProvider", LldbCardProvider::class.java)
  register("com.android.altlang.dap.cardProvider", SignalCardProvider::class.java)
}
