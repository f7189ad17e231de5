/*
 * Combines the project's target providers into one facade that finds, looks up, identifies and
 * resolves debug targets, sending per-target calls to the provider whose id matches the target
 * id's provider id. Calls that fan out over providers log a provider that throws and move on, but
 * cancellation exceptions are always rethrown. Resolutions, failures included, are cached by
 * selection and request kind, and background resolutions for the same key share one deferred. A
 * modification tracker versions the model: invalidate bumps it, which stops resolutions started
 * earlier from being stored and expires the cached per-file anchors.
 */
package com.android.altlang.dap.targets

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.session.DapRequestKind
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

/**
 * Aggregates the registered [DapTargetsProvider]s, isolating provider failures
 * and caching resolutions and per-file anchors.
 */
class DapTargets(private val getProviders: () -> List<DapTargetsProvider>, val scope: CoroutineScope) {

  /**
   * Calls the supplier again on every use, so each call sees the current provider list.
   */
  fun providers(): List<DapTargetsProvider> = getProviders()

  private fun provider(id: DapTargetId): DapTargetsProvider? = providers().firstOrNull { it.id == id.providerId }

  suspend fun find(query: DapTargetQuery): List<DapTarget> {
    require(query.isScoped()) { "A target query must name a file, directory, kinds, or text" }
    val result = mutableListOf<DapTarget>()
    for (provider in providers()) {
      // The remaining budget shrinks as providers answer: with limit 10, if the first provider
      // returns 4, the next is asked for at most 6.
      if (result.size >= query.limit) break
      val found =
        try {
          provider.find(query.copy(limit = query.limit - result.size)) ?: emptyList()
        }
        catch (t: Throwable) {
          if (t is ProcessCanceledException || t is CancellationException) throw t
          log.warn("Targets provider '${provider.id}' failed to find targets", t)
          emptyList()
        }
      result += found
    }
    // Trims the result in case a provider returned more than the reduced limit it was given.
    return result.take(query.limit)
  }

  suspend fun lookup(id: DapTargetId): DapTarget? = provider(id)?.lookup(id)

  suspend fun axes(selection: DapTargetSelection): List<DapTargetAxis> {
    val provider = provider(selection.targetId) ?: return emptyList()
    val target = provider.lookup(selection.targetId) ?: return emptyList()
    return provider.axes(target, selection.axisValues) ?: emptyList()
  }

  /**
   * Version of the target model, bumped by invalidate. Resolution publishing and the anchor cache
   * both compare against it.
   */
  private val modelVersion = SimpleModificationTracker()

  /**
   * Holds a Result, so a failed resolution is cached as a failure and rethrown by callers that
   * unwrap it.
   */
  private val resolutions = ConcurrentHashMap<Pair<DapTargetSelection, DapRequestKind>, Result<DapResolvedTarget>>()

  // Resolutions currently being computed, shared by concurrent callers.
  private val inFlightResolutions = ConcurrentHashMap<Pair<DapTargetSelection, DapRequestKind>, Deferred<DapResolvedTarget>>()

  /**
   * Joins a background resolution for the same key if one is running. Otherwise it resolves
   * directly, without registering in the in-flight map.
   */
  suspend fun resolve(selection: DapTargetSelection, purpose: DapRequestKind): DapResolvedTarget {
    val key = selection to purpose
    val inFlight = inFlightResolutions[key]
    if (inFlight != null) return inFlight.await()
    return doResolve(selection, purpose)
  }

  private suspend fun doResolve(selection: DapTargetSelection, purpose: DapRequestKind): DapResolvedTarget {
    currentCoroutineContext().ensureActive()
    val versionBefore = modelVersion.modificationCount
    val resolved = runCatching {
      provider(selection.targetId)?.resolve(selection, purpose) ?: throw DapTargetNotFoundException(selection.targetId)
    }
    // Cancellation is rethrown before publishing, so it is never cached as a failed result.
    resolved.exceptionOrNull()?.let {
      if (it is ProcessCanceledException || it is CancellationException) throw it
    }
    // Publish only if the model hasn't changed since resolution started.
    if (currentCoroutineContext().isActive && versionBefore == modelVersion.modificationCount) {
      // Example: versionBefore is 3, and invalidate runs during resolution and raises the count to
      // 4, so the result is returned but not stored.
      resolutions[selection to purpose] = resolved
    }
    return resolved.getOrThrow()
  }

  /**
   * Returns the last cached result, or null, right away, and also starts a background refresh for
   * the same key.
   */
  fun cachedResolution(selection: DapTargetSelection, purpose: DapRequestKind): Result<DapResolvedTarget>? {
    val cached = resolutions[selection to purpose]
    // Start a background resolution unless one is already running.
    val key = selection to purpose
    var created: Deferred<DapResolvedTarget>? = null
    val deferred =
      inFlightResolutions.computeIfAbsent(key) { _ ->
        scope.async(start = CoroutineStart.LAZY) {
          currentCoroutineContext().ensureActive()
          doResolve(selection, purpose)
        }.also { created = it }
      }
    // Only the caller whose lambda created the deferred sees it here. That caller registers its
    // cleanup and starts it, so a lost race never starts a duplicate.
    if (deferred === created) {
      // The two-argument remove drops only this exact deferred, so a newer entry for the same key
      // is kept. Lazy start guarantees the entry is already in the map before the resolution can
      // finish.
      deferred.invokeOnCompletion { inFlightResolutions.remove(key, deferred) }
      deferred.start()
    }
    return cached
  }

  suspend fun identify(query: DapIdentifyQuery): DapTargetMatch? {
    var best: DapTargetMatch? = null
    val allowedKinds = query.kinds
    for (provider in providers()) {
      val match =
        try {
          provider.identify(query)
        }
        catch (t: Throwable) {
          if (t is ProcessCanceledException || t is CancellationException) throw t
          log.warn("Targets provider '${provider.id}' failed to identify $query", t)
          null
        } ?: continue
      // When kinds are restricted, each match costs an extra lookup to check the target's kind. A
      // match whose target is missing is skipped.
      if (allowedKinds != null) {
        val target = lookup(match.selection.targetId)
        if (target == null || target.kind !in allowedKinds) continue
      }
      // An exact match ends the search early, so providers after it are never asked.
      if (match.confidence == DapTargetMatch.Confidence.EXACT) return match
      // Otherwise it keeps the first match with the highest confidence, using the Confidence
      // ordering.
      if (best == null || match.confidence > best.confidence) best = match
    }
    return best
  }

  suspend fun runningInstances(target: DapTarget, platform: DapExecutionPlatform? = null): List<DapProcessRef> =
    provider(target.id)?.runningInstances(target, platform) ?: emptyList()

  suspend fun declaration(id: DapTargetId): PsiElement? {
    val provider = provider(id) ?: return null
    return try {
      provider.declaration(id)
    }
    catch (t: Throwable) {
      if (t is ProcessCanceledException || t is CancellationException) throw t
      log.warn("Targets provider '${provider.id}' failed to resolve declaration for $id", t)
      null
    }
  }

  /**
   * Anchors are cached on the file and recomputed when the file changes or when invalidate bumps
   * the model version.
   */
  fun anchorsIn(file: PsiFile): List<DapTargetAnchor> =
    CachedValuesManager.getCachedValue(file, ANCHORS_KEY) {
      CachedValueProvider.Result.create(
        providers().flatMap<DapTargetsProvider, DapTargetAnchor> { provider ->
          try {
            provider.anchorsIn(file)
          }
          catch (t: Throwable) {
            if (t is ProcessCanceledException || t is CancellationException) throw t
            log.warn("Targets provider '${provider.id}' failed to anchor ${file.name}", t)
            emptyList()
          }
        },
        file,
        modelVersion,
      )
    }

  /**
   * Builds a new merged flow from the current providers on each access.
   */
  val changes: Flow<Unit>
    get() = providers().map { it.getChanges() }.merge()

  fun invalidate() {
    // The version is bumped first, so resolutions that are still running see the change and do not
    // publish their results.
    modelVersion.incModificationCount()
    for (deferred in inFlightResolutions.values) {
      deferred.cancel()
    }
    inFlightResolutions.clear()
    resolutions.clear()
  }

  companion object {
    val TARGETS_PROVIDER_EP: ExtensionPointName<DapTargetsProviderFactory> =
      ExtensionPointName.create("com.android.altlang.dap.targetsProvider")

    private val ANCHORS_KEY =
      Key.create<CachedValue<List<DapTargetAnchor>>>("dap.target.anchors")

    fun getInstance(project: Project): DapTargets = project.service<DapTargetsService>().targets

    fun of(providers: List<DapTargetsProvider>, scope: CoroutineScope): DapTargets =
      DapTargets({ providers }, scope)
  }

  private val log = Logger.getInstance(DapTargets::class.java)
}
