// Stand-in for the host IDE's plug-in loading: reads META-INF/plugin.xml descriptors from the
// classpath (the host's own, id "com.intellij", and the plug-ins asked for), follows optional
// <depends config-file> entries whose dependency is present, and registers extension points,
// extensions (with their XML attributes), actions and listeners. Services, file types and the rest are
// read from those registrations on first use.
package com.intellij.ide.plugins

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.serviceContainer.ComponentManagerImpl
import java.net.URL
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class IdeaPluginDescriptorImpl(
  private val id: String,
  private val name: String,
  /** The classpath root the descriptor was found in. */
  val root: URL,
  private val loader: ClassLoader,
) : PluginDescriptor {
  override fun getPluginId(): PluginId = PluginId.getId(id)
  override fun getName(): String = name
  override fun getPluginClassLoader(): ClassLoader = loader

  /** `<idea.plugins.path>/<id>` when that setting is given, else the classpath root. */
  override fun getPluginPath(): Path =
    System.getProperty("idea.plugins.path")?.let { Path.of(it, id) } ?: Path.of(root.toURI())
  override fun toString(): String = "'$name' ($id)"
}

object PluginLoader {
  const val HOST_ID = "com.intellij"

  @JvmStatic
  var area = ExtensionsAreaImpl()
    private set

  /** The loaded plug-ins, the host first. */
  @JvmStatic
  val plugins = ArrayList<IdeaPluginDescriptorImpl>()

  /**
   * Makes a new application with the host and the plug-ins of [pluginIds] loaded; the modules in
   * [without] count as absent (as in an IDE without LSP4IJ, say), so configs depending on them are skipped.
   */
  @JvmStatic
  fun load(vararg pluginIds: String, without: Set<String> = emptySet()): Application {
    (ApplicationManager.getApplication() as? ComponentManagerImpl)?.dispose()
    area = ExtensionsAreaImpl()
    plugins.clear()
    val loader = Thread.currentThread().contextClassLoader ?: PluginLoader::class.java.classLoader
    val found = loader.getResources("META-INF/plugin.xml").toList().associateBy { read(it).childText("id") }
    val wanted = listOf(HOST_ID) + pluginIds
    val roots = wanted.map { id -> id to (found[id] ?: throw IllegalArgumentException("No plugin.xml with id $id")) }
    val present = roots.flatMap { (id, url) -> listOf(id) + read(url).children("module").map { it.getAttribute("value") } }.toSet() - without
    for ((id, url) in roots) {
      val descriptorElement = read(url)
      val root = URL(url.toString().removeSuffix("META-INF/plugin.xml").removePrefix("jar:").removeSuffix("!/"))
      val plugin = IdeaPluginDescriptorImpl(id, descriptorElement.childText("name") ?: id, root, loader)
      plugins += plugin
      register(descriptorElement, plugin, url, present)
    }
    val application = ApplicationImpl()
    ApplicationManager.setApplication(application)
    return application
  }

  private fun register(element: Element, plugin: IdeaPluginDescriptorImpl, url: URL, present: Set<String>) {
    for (points in element.children("extensionPoints")) {
      for (point in points.children("extensionPoint")) {
        val name = point.attr("qualifiedName") ?: "${plugin.pluginId.idString}.${point.attr("name")}"
        area.registerExtensionPoint(name, point.attr("beanClass"))
      }
    }
    for (extensions in element.children("extensions")) {
      val namespace = extensions.attr("defaultExtensionNs") ?: extensions.attr("xmlns")
      for (extension in extensions.children()) {
        val name = if (namespace == null) extension.tagName else "$namespace.${extension.tagName}"
        val attributes = (0 until extension.attributes.length).associate {
          extension.attributes.item(it).nodeName to extension.attributes.item(it).nodeValue
        }
        area.registerExtension(name, ExtensionsAreaImpl.Declaration(plugin, attributes))
      }
    }
    for (action in element.children("actions").flatMap { it.children("action") }) {
      val attributes = (0 until action.attributes.length).associate { action.attributes.item(it).nodeName to action.attributes.item(it).nodeValue }
      area.registerAction(action.attr("id") ?: action.getAttribute("class"), ExtensionsAreaImpl.Declaration(plugin, attributes))
    }
    for (kind in listOf("application", "project")) {
      for (listeners in element.children("${kind}Listeners")) {
        for (listener in listeners.children("listener")) {
          area.registerListener(kind, listener.getAttribute("topic"), listener.getAttribute("class"))
        }
      }
    }
    for (depends in element.children("depends")) {
      val configFile = depends.attr("config-file") ?: continue
      if (depends.textContent.trim() in present) {
        val configUrl = URL(url, configFile)
        register(read(configUrl), plugin, configUrl, present)
      }
    }
  }

  private fun read(url: URL): Element =
    url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun Element.childText(tag: String): String? = children(tag).firstOrNull()?.textContent?.trim()

  private fun Element.attr(name: String): String? = getAttribute(name).takeIf { hasAttribute(name) }
}
