package com.android.altlang.dap.targets

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * The project service that wires the [DapTargets] facade to the registered
 * [DapTargetsProviderFactory] providers.
 *
 * - changes emitted by [DapTargets.changes] are forwarded to [DapTargets.invalidate].
 * - factory results are cached per factory; a [Disposable] provider is disposed
 *   when its extension is removed, or together with this service.
 */
@Service(Service.Level.PROJECT)
class DapTargetsService(private val project: Project, private val scope: CoroutineScope) : Disposable {
  private val log = Logger.getInstance(DapTargetsService::class.java)

  /** Factory -> cached provider, created on first use. */
  private class ProviderEntry(val provider: DapTargetsProvider?)
  private val providerCache = ConcurrentHashMap<DapTargetsProviderFactory, ProviderEntry>()

  /** The targets facade backed by [providers]. */
  val targets: DapTargets = DapTargets(::providers, scope)

  private var changesJob: Job? = null

  init {
    // If the extension area cannot be reached, no listener is added and providers() yields an
    // empty list.
    val extensionArea = runCatching { application.extensionArea }.getOrNull()
    if (extensionArea != null && extensionArea.hasExtensionPoint(DapTargets.TARGETS_PROVIDER_EP)) {
      // The listener is bound to the service's coroutine scope and ends with it.
      DapTargets.TARGETS_PROVIDER_EP.addExtensionPointListener(scope, object : ExtensionPointListener<DapTargetsProviderFactory> {
        override fun extensionAdded(extension: DapTargetsProviderFactory, pluginDescriptor: PluginDescriptor) {
          targets.invalidate()
          restartListeningToChanges()
        }

        override fun extensionRemoved(extension: DapTargetsProviderFactory, pluginDescriptor: PluginDescriptor) {
          (providerCache.remove(extension)?.provider as? Disposable)?.also { Disposer.dispose(it) }
          targets.invalidate()
          restartListeningToChanges()
        }
      })
    }
    restartListeningToChanges()
  }

  /** Live providers, reusing cached results. */
  fun providers(): List<DapTargetsProvider> {
    // ConcurrentHashMap cannot hold null, so ProviderEntry wraps the result; a factory that
    // returned null or threw stays cached and is not retried.
    return registeredFactories().mapNotNull { factory -> providerCache.computeIfAbsent(factory) { createProviderEntry(factory) }.provider }
  }

  /** (Re)starts the coroutine that invalidates [targets] on each [DapTargets.changes] emission. */
  private fun restartListeningToChanges() {
    // Cancel the previous collector first so only one runs; otherwise each extension event would
    // add another invalidating collector.
    changesJob?.cancel()
    changesJob = scope.launch {
      targets.changes.collect { targets.invalidate() }
    }
  }

  override fun dispose() = providerCache.clear()

  private fun registeredFactories(): List<DapTargetsProviderFactory> {
    val area = runCatching { application.extensionArea }.getOrNull() ?: return emptyList()
    return if (area.hasExtensionPoint(DapTargets.TARGETS_PROVIDER_EP)) {
      DapTargets.TARGETS_PROVIDER_EP.extensionList
    } else {
      emptyList()
    }
  }

  private fun createProviderEntry(factory: DapTargetsProviderFactory): ProviderEntry {
    // A throwing factory is logged and treated as returning null, so one bad extension does not
    // break providers().
    val entry = ProviderEntry(runCatching { factory.create(project) }.onFailure {
      log.warn("Targets provider factory ${factory.javaClass.name} failed", it)
    }.getOrNull())
    if (entry.provider is Disposable) {
      // Ties the provider's lifetime to this service; extensionRemoved disposes it earlier if its
      // extension goes away.
      Disposer.register(this, entry.provider)
    }
    return entry
  }
}
