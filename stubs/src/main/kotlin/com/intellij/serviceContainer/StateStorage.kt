// Stand-in for the host IDE's state storage: the state of a PersistentStateComponent, a bean of
// String, Boolean, Int and List<String> fields, kept as XML in
// <idea.config.path>/options/<@Storage file>.
package com.intellij.serviceContainer

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.util.xmlb.annotations.Transient
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object StateStorage {
  /** The configuration folder: the system property `idea.config.path`, else ~/.config/standin-ide. */
  val configFolder: File
    get() = File(System.getProperty("idea.config.path") ?: "${System.getProperty("user.home")}/.config/standin-ide")

  private fun file(component: PersistentStateComponent<*>): Pair<String, File>? {
    val state = component.javaClass.getAnnotation(State::class.java) ?: return null
    val storage = state.storages.firstOrNull()?.value ?: return null
    return state.name to File(configFolder, "options/$storage")
  }

  private fun fields(type: Class<*>): List<Field> = type.declaredFields.filter {
    !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && it.getAnnotation(Transient::class.java) == null
  }.onEach { it.isAccessible = true }

  fun save(component: PersistentStateComponent<*>) {
    val (name, file) = file(component) ?: return
    val state = component.state ?: return
    val options = fields(state.javaClass).joinToString("") { field ->
      when (val value = field.get(state)) {
        is List<*> -> "    <option name=\"${field.name}\">\n      <list>\n" +
          value.joinToString("") { "        <option value=\"${escape(it.toString())}\" />\n" } + "      </list>\n    </option>\n"
        null -> ""
        else -> "    <option name=\"${field.name}\" value=\"${escape(value.toString())}\" />\n"
      }
    }
    file.parentFile.mkdirs()
    // Replaces the whole file with this one component, unlike the platform, which keeps every
    // component naming the same storage file side by side in it.
    file.writeText("<application>\n  <component name=\"$name\">\n$options  </component>\n</application>\n")
  }

  @Suppress("UNCHECKED_CAST")
  fun load(component: PersistentStateComponent<*>) {
    val (name, file) = file(component) ?: return
    if (!file.isFile) return
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
    val element = root.children("component").firstOrNull { it.getAttribute("name") == name } ?: return
    val stateType = component.javaClass.methods.first { it.name == "getState" && !it.isBridge }.returnType
    val constructor = stateType.getDeclaredConstructor().apply { isAccessible = true }
    val state = constructor.newInstance()
    for (field in fields(stateType)) {
      val option = element.children("option").firstOrNull { it.getAttribute("name") == field.name } ?: continue
      val list = option.children("list").firstOrNull()
      field.set(state, when {
        list != null -> list.children("option").map { it.getAttribute("value") }
        field.type == java.lang.Boolean.TYPE -> option.getAttribute("value").toBoolean()
        // Only primitive Boolean and Int fields are converted here, lists come back as
        // List<String> and every other field gets the raw String, whereas the platform's XML
        // serializer also reads longs, enums, maps and nested beans.
        field.type == Integer.TYPE -> option.getAttribute("value").toInt()
        else -> option.getAttribute("value")
      })
    }
    (component as PersistentStateComponent<Any>).loadState(state)
  }

  private fun escape(text: String) =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  private fun Element.children(tag: String): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }
}
