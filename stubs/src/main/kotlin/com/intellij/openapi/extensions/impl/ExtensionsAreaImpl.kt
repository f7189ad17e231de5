// Stand-in for the host IDE's extension registry: the extension points and extensions that the
// loaded plugin.xml files declare, instantiated on first use.
package com.intellij.openapi.extensions.impl

import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.util.xmlb.annotations.Attribute
import java.lang.reflect.Field

class ExtensionsAreaImpl : ExtensionsArea {
  /** An extension as declared: its plug-in and XML attributes. */
  class Declaration(val plugin: PluginDescriptor, val attributes: Map<String, String>)

  private class Point(val name: String, val beanClass: String?) {
    val declarations = ArrayList<Declaration>()
    var instances: List<Any>? = null
    val listeners = ArrayList<ExtensionPointListener<Any>>()
  }

  private val points = LinkedHashMap<String, Point>()
  private val listeners = ArrayList<Triple<String, String, String>>()

  fun registerExtensionPoint(name: String, beanClass: String?) {
    // A second point of the same name quietly replaces the first, dropping its declarations,
    // whereas the platform reports the duplicate registration.
    points[name] = Point(name, beanClass)
  }

  fun registerExtension(pointName: String, declaration: Declaration) {
    val (extension, listeners) = synchronized(this) {
      val point = points[pointName] ?: throw IllegalStateException("Unknown extension point $pointName")
      // Extensions added after start-up join the ones already created, and the point's listeners are told.
      val instances = point.instances ?: point.declarations.map { instantiate(point, it) }.takeIf { point.listeners.isNotEmpty() }
      point.declarations += declaration
      if (instances == null) return
      val extension = instantiate(point, declaration)
      point.instances = instances + extension
      extension to point.listeners.toList()
    }
    listeners.forEach { it.extensionAdded(extension, declaration.plugin) }
  }

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  fun addExtensionPointListener(pointName: String, listener: ExtensionPointListener<*>) {
    points.getValue(pointName).listeners += listener as ExtensionPointListener<Any>
  }

  @Synchronized
  fun removeExtensionPointListener(pointName: String, listener: ExtensionPointListener<*>) {
    points[pointName]?.listeners?.remove(listener)
  }

  private val actions = LinkedHashMap<String, Pair<Declaration, Lazy<Any>>>()

  /** An action of a plug-in's `<actions>`, created on first use. */
  fun registerAction(id: String, declaration: Declaration) {
    actions[id] = declaration to lazy { newInstance(Class.forName(declaration.attributes.getValue("class"), true, declaration.plugin.pluginClassLoader)) }
  }

  fun action(id: String): Any? = actions[id]?.second?.value

  fun registerListener(kind: String, topic: String, listenerClass: String) {
    listeners += Triple(kind, topic, listenerClass)
  }

  fun listenerClasses(kind: String, topic: String): List<String> =
    listeners.filter { it.first == kind && it.second == topic }.map { it.third }

  fun declarations(pointName: String): List<Declaration> = points[pointName]?.declarations ?: emptyList()

  /** The implementation class a service declaration gives for [serviceClass], if any. */
  fun serviceImplementation(pointName: String, serviceClass: String): String? =
    declarations(pointName).firstOrNull {
      (it.attributes["serviceInterface"] ?: it.attributes["serviceImplementation"]) == serviceClass
    }?.attributes?.get("serviceImplementation")

  override fun hasExtensionPoint(name: String): Boolean = name in points

  override fun hasExtensionPoint(name: ExtensionPointName<*>): Boolean = hasExtensionPoint(name.name)

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any?> getExtensionList(name: String): List<T> {
    val point = points[name] ?: throw IllegalArgumentException("Missing extension point: $name")
    val instances = point.instances ?: point.declarations.map { instantiate(point, it) }
    point.instances = instances
    return instances as List<T>
  }

  private fun instantiate(point: Point, declaration: Declaration): Any {
    val loader = declaration.plugin.pluginClassLoader
    if (point.beanClass != null) {
      val bean = newInstance(Class.forName(point.beanClass, true, loader))
      for ((attribute, value) in declaration.attributes) {
        val field = findField(bean.javaClass, attribute) ?: continue
        field.isAccessible = true
        field.set(bean, convert(value, field.type))
      }
      (bean as? PluginAware)?.setPluginDescriptor(declaration.plugin)
      return bean
    }
    val className = declaration.attributes["implementation"]
      ?: declaration.attributes["implementationClass"]
      ?: declaration.attributes["instance"]
      ?: throw IllegalStateException("No implementation for an extension of ${point.name}")
    val extension = newInstance(Class.forName(className, true, loader))
    (extension as? PluginAware)?.setPluginDescriptor(declaration.plugin)
    return extension
  }

  private fun findField(type: Class<*>, attribute: String): Field? {
    var current: Class<*>? = type
    while (current != null) {
      current.declaredFields.firstOrNull { it.getAnnotation(Attribute::class.java)?.value == attribute }?.let { return it }
      current.declaredFields.firstOrNull { it.name == attribute }?.let { return it }
      current = current.superclass
    }
    return null
  }

  /**
   * Only boolean and int fields are converted here; a field of any other type is set to the raw
   * string, whereas the platform's XML binding also converts enums and other types.
   */
  private fun convert(value: String, type: Class<*>): Any = when (type) {
    java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value.toBoolean()
    Integer.TYPE, Integer::class.java -> value.toInt()
    else -> value
  }

  companion object {
    /** Kotlin objects give their INSTANCE, other classes a new instance. */
    fun newInstance(type: Class<*>): Any {
      type.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == type && java.lang.reflect.Modifier.isStatic(it.modifiers) }
        ?.let { it.isAccessible = true; return it.get(null) }
      val constructor = type.getDeclaredConstructor()
      constructor.isAccessible = true
      return constructor.newInstance()
    }
  }
}
