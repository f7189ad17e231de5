/*
 * Tests the DapTargets service, which spreads find, resolve, identify, axes and anchor queries
 * over a list of DapTargetsProvider instances. The fake Provider's behavior depends on its id.
 * "boom" fails, and "exact" identifies with EXACT confidence. The service is built in two ways:
 * from the registered extension point in an opened project, or with DapTargets.of on the test's
 * own coroutine scope. Each Provider counts its resolve calls and exposes a change flow the
 * service subscribes to, so the tests can see caching, joining of background work and
 * invalidation.
 */
package com.android.altlang.dap.targets

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.openProject
import com.android.altlang.write
import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DapTargetsTest {
  /** A provider of the named executables; `boom` makes find and anchorsIn fail. */
  class Provider(override val id: String, private vararg val names: String) : DapTargetsProvider {
    /**
     * Counted so the cache test can show that the background fill and the explicit resolve share
     * one provider call.
     */
    val resolveCalls = AtomicInteger()
    /**
     * With one slot of extra buffer, a single emit completes without suspending once a subscriber
     * exists.
     */
    val changeEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * anchorsIn returns an anchor only for this file, so setting it to null removes this
     * provider's anchors.
     */
    var anchorFile: PsiFile? = null

    /**
     * Every target is an EXECUTABLE whose key and display name are both the given name, so find's
     * text filter and lookup agree on the same string.
     */
    fun target(name: String) = DapPlainTarget(DapTargetId(id, name), name, DapTargetKind.EXECUTABLE, setOf("C"))

    override suspend fun find(query: DapTargetQuery): List<DapTarget>? {
      check(id != "boom")
      // The query text is matched as a substring of the display name, and an empty match list
      // becomes null. A query with no text would throw here, but the service is expected to reject
      // such a query with IllegalArgumentException itself.
      return names.map(::target).filter { query.text!! in it.displayName }.ifEmpty { null }
    }

    /**
     * Both the key and the provider id must match, so a selection aimed at another provider yields
     * null even if the name is shared.
     */
    override suspend fun lookup(id: DapTargetId) = names.firstOrNull { it == id.key && id.providerId == this.id }?.let(::target)

    /**
     * Returns null for an unknown target, which the service is expected to turn into
     * DapTargetNotFoundException. For "a1" the program argument is "/bin/a1".
     */
    override suspend fun resolve(selection: DapTargetSelection, purpose: DapRequestKind): DapResolvedTarget? {
      resolveCalls.incrementAndGet()
      val target = lookup(selection.targetId) ?: return null
      return DapResolvedTarget(selection, DapExecutionPlatform.localHost(), target.languageIds, requestArgs = mapOf("program" to "/bin/${target.displayName}"))
    }

    override suspend fun identify(query: DapIdentifyQuery): DapTargetMatch? {
      // Only Pid process references are handled, and their executable path is compared directly
      // with the names.
      val name = (query.process as DapProcessRef.Pid).executablePath ?: return null
      if (name !in names) return null
      // Only the provider with id "exact" reports EXACT; every other id reports LIKELY, which the
      // identify test relies on.
      return DapTargetMatch(DapTargetSelection(DapTargetId(id, name)), if (id == "exact") DapTargetMatch.Confidence.EXACT else DapTargetMatch.Confidence.LIKELY)
    }

    /**
     * Always null, so the service's empty-list answer for axes comes from its own handling of
     * null.
     */
    override suspend fun axes(target: DapTarget, partial: Map<String, String>): List<DapTargetAxis>? = null

    override fun getChanges() = changeEvents

    override fun anchorsIn(file: PsiFile): List<DapTargetAnchor> {
      check(id != "boom")
      return if (file == anchorFile) listOf(DapTargetAnchor(file, target(names.first()))) else emptyList()
    }
  }

  class Factory : DapTargetsProviderFactory {
    /**
     * The provider is named "factory" and knows "hello" and "world"; it becomes the service's only
     * provider, which the single() cast below relies on.
     */
    override fun create(project: com.intellij.openapi.project.Project) = Provider("factory", "hello", "world")
  }

  @Test
  fun `service finds, resolves and marks the anchors of registered providers, and drops anchors on a change`(@TempDir dir: Path) {
    val project = openProject(dir)
    // Registered before DapTargets.getInstance is first called, so the providers list the service
    // builds includes this factory's provider.
    PluginLoader.area.registerExtension("com.android.altlang.dap.targetsProvider",
      ExtensionsAreaImpl.Declaration(PluginLoader.plugins.last(), mapOf("implementation" to Factory::class.java.name)))
    val targets = DapTargets.getInstance(project)
    val provider = targets.providers().single() as Provider
    val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(write(dir.resolve("BUILD.txt"), "hello").toString())!!)!!
    provider.anchorFile = file
    runBlocking {
      // "wor" matches only "world", so "hello" is filtered out.
      assertEquals(listOf("world"), targets.find(DapTargetQuery(text = "wor")).map { it.displayName })
      assertEquals("/bin/hello", targets.resolve(DapTargetSelection(provider.target("hello").id), DapRequestKind.LAUNCH).getProgram())
    }
    // The run line-marker info for the file comes from the anchor on "hello", which gives the
    // tooltip its name.
    val info = RunLineMarkerContributor.EXTENSION.allForLanguageOrAny(file.language).single().getInfo(file)!!
    assertEquals("Run 'hello'", info.tooltipProvider.apply(file))
    assertTrue(info.actions.any { it is ExecutorAction })

    // Clearing the field alone does not change the service's answer: the anchors it already has
    // stay until a change event arrives.
    provider.anchorFile = null
    assertEquals(1, targets.anchorsIn(file).size)
    runBlocking {
      // Waits until the service has subscribed, because an emission on a shared flow with no
      // subscribers and no replay is dropped.
      withTimeout(5000) { provider.changeEvents.subscriptionCount.first { it > 0 } }
      provider.changeEvents.emit(Unit)
      // Polls, since dropping the anchors after the event happens asynchronously.
      withTimeout(5000) { while (targets.anchorsIn(file).isNotEmpty()) delay(10) }
    }
  }

  @Test
  fun `find splits the limit among providers, skipping failing ones and those that answer null`() = runBlocking {
    // "boom" throws, "none" has no name containing "1" and answers null, and "x" is filtered out;
    // the remaining matches are a1, b1, b11 and c1.
    val targets = DapTargets.of(listOf(Provider("boom"), Provider("a", "a1", "x"), Provider("none", "zz"), Provider("b", "b1", "b11"), Provider("c", "c1")), this)
    // Results come back in provider order.
    assertEquals(listOf("a1", "b1", "b11", "c1"), targets.find(DapTargetQuery(text = "1")).map { it.displayName })
    // With a limit of 2 only a1 and b1 remain; b11 and c1 are cut.
    assertEquals(listOf("a1", "b1"), targets.find(DapTargetQuery(text = "1", limit = 2)).map { it.displayName })
    assertThrows<IllegalArgumentException> { targets.find(DapTargetQuery()) }
    // The provider's null axes are expected to become an empty list.
    assertEquals(emptyList<DapTargetAxis>(), targets.axes(DapTargetSelection(DapTargetId("a", "a1"))))
  }

  @Test
  fun `cached resolutions fill in the background, keep failures, and are dropped by invalidate`() = runBlocking {
    val provider = Provider("a", "a1")
    val targets = DapTargets.of(listOf(provider), this)
    val selection = DapTargetSelection(DapTargetId("a", "a1"))
    // Null means nothing is cached yet for this selection and purpose.
    assertNull(targets.cachedResolution(selection, DapRequestKind.LAUNCH))
    // Joins the background resolution that the first call started.
    assertEquals("/bin/a1", targets.resolve(selection, DapRequestKind.LAUNCH).getProgram())
    // A count of 1 shows the explicit resolve reused the background work instead of calling the
    // provider again.
    assertEquals(1, provider.resolveCalls.get())
    // The cache holds a Result, so a success is read with getOrThrow.
    assertEquals("/bin/a1", targets.cachedResolution(selection, DapRequestKind.LAUNCH)!!.getOrThrow().getProgram())

    val missing = DapTargetSelection(DapTargetId("a", "gone"))
    assertThrows<DapTargetNotFoundException> { targets.resolve(missing, DapRequestKind.ATTACH) }
    // The failure is cached as a failed Result of the same exception type, under the ATTACH
    // purpose.
    assertTrue(targets.cachedResolution(missing, DapRequestKind.ATTACH)!!.exceptionOrNull() is DapTargetNotFoundException)

    targets.invalidate()
    // After invalidate, the successful entry is gone too.
    assertNull(targets.cachedResolution(selection, DapRequestKind.LAUNCH))
  }

  @Test
  fun `identify stops at an exact match, else takes the most confident, within the kinds asked`() = runBlocking {
    // All three providers identify "p". "exact" sits between a LIKELY provider and a later one.
    val targets = DapTargets.of(listOf(Provider("likely", "p"), Provider("exact", "p"), Provider("later", "p")), this)
    val process = DapProcessRef.Pid(1, executablePath = "p")
    assertEquals("exact", targets.identify(DapIdentifyQuery(process = process))!!.selection.targetId.providerId)
    // Without the exact provider, both answers are LIKELY and the earlier provider's answer wins.
    assertEquals("likely", DapTargets.of(listOf(Provider("likely", "p"), Provider("later", "p")), this)
      .identify(DapIdentifyQuery(process = process))!!.selection.targetId.providerId)
    // Every fake target is EXECUTABLE, so restricting identification to TEST kinds leaves no
    // match.
    assertNull(targets.identify(DapIdentifyQuery(process = process, kinds = setOf(DapTargetKind.TEST))))
  }
}
