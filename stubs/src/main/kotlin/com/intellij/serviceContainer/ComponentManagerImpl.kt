// Stand-in for the host IDE's service container: services declared in plugin.xml or marked
// @Service, created on first use, and listeners registered for a topic.
package com.intellij.serviceContainer

import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class ComponentManagerImpl(
  private val serviceEp: String,
  private val level: Service.Level,
  private val listenerKind: String,
) : ComponentManager {
  private val services = LinkedHashMap<Class<*>, Any>()
  private val listeners = HashMap<String, List<Any>>()
  private var disposed = false

  /** The scope handed to services that take one; cancelled on dispose. */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override fun getExtensionArea(): ExtensionsArea = PluginLoader.area

  override fun isDisposed(): Boolean = disposed

  @Synchronized
  override fun <T : Any?> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = PluginLoader.area.serviceImplementation(serviceEp, serviceClass.name)
      ?.let { Class.forName(it, true, serviceClass.classLoader) }
      ?: serviceClass.takeIf { isLightService(it) }
      ?: return null
    val instance = create(implementation)
    services[serviceClass] = instance
    (instance as? PersistentStateComponent<*>)?.let { StateStorage.load(it) }
    return serviceClass.cast(instance)
  }

  private fun isLightService(type: Class<*>): Boolean {
    val annotation = type.getAnnotation(Service::class.java) ?: return false
    return annotation.value.isEmpty() && level == Service.Level.APP || level in annotation.value
  }

  /** Creates a service or listener with the constructor the host would use. */
  fun create(type: Class<*>): Any {
    val candidates = listOf(
      arrayOf<Class<*>>(Project::class.java, CoroutineScope::class.java) to arrayOf<Any>(this, coroutineScope),
      arrayOf<Class<*>>(Project::class.java) to arrayOf<Any>(this),
      arrayOf<Class<*>>(CoroutineScope::class.java) to arrayOf<Any>(coroutineScope),
      arrayOf<Class<*>>() to arrayOf(),
    )
    for ((types, args) in candidates) {
      if (types.firstOrNull() == Project::class.java && this !is Project) continue
      val constructor = try { type.getDeclaredConstructor(*types) } catch (e: NoSuchMethodException) { continue }
      constructor.isAccessible = true
      return constructor.newInstance(*args)
    }
    throw IllegalStateException("No usable constructor in ${type.name}")
  }

  /** The listeners that plug-ins registered for the topic's listener class. */
  @Synchronized
  fun <L> getListeners(topic: Class<L>): List<L> =
    listeners.getOrPut(topic.name) {
      PluginLoader.area.listenerClasses(listenerKind, topic.name).map { create(Class.forName(it, true, topic.classLoader)) }
    }.map { topic.cast(it) }

  /** Writes the state of each created [PersistentStateComponent] to its storage file. */
  open fun saveSettings() = services.values.filterIsInstance<PersistentStateComponent<*>>().forEach { StateStorage.save(it) }

  open fun dispose() {
    disposed = true
    coroutineScope.cancel()
  }
}
