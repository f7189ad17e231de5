/*
 * Loads the Soong metadata package list from a zipped JSON resource and flattens it into a
 * two-level map. The outer key is the slash-joined path of names from a module type down to a
 * named nested property. The inner key is the property struct name, or "" for the module type
 * itself. A shared stack holds the current path, so every push is undone with removeLast after its
 * recursion. Equal cleaned definitions are interned so repeats share one instance.
 */
package com.android.altlang.soong.soong

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.zip.ZipInputStream

/**
 * Reads entries until the one named soong-metadata.json and parses it; a missing resource fails at
 * the !!, and a missing entry reaches the final throw.
 */
internal fun read(): List<Package> {
  val classLoader = SoongMetadata::class.java.classLoader!!
  val inputStream = classLoader.getResourceAsStream("soong-metadata.json.zip")!!
  ZipInputStream(inputStream).use { zis ->
    var entry = zis.nextEntry
    while (entry != null) {
      if (entry.name == "soong-metadata.json") {
        val json = String(zis.readBytes(), Charsets.UTF_8)
        val gson = GsonBuilder().registerTypeAdapterFactory(NullToEmptyListAdapterFactory()).create()
        val type = object : TypeToken<List<Package>>(){}.type
        // Returning from inside use still closes the zip stream.
        return gson.fromJson<List<Package>>(json, type)
      } else {
        zis.closeEntry()
        entry = zis.nextEntry
      }
    }
  }
  throw IllegalStateException("Could not read soong metadata")
}

fun index(packages: List<Package>): Map<String, Map<String, Metadata>> {
  val usedModuleNames = mutableSetOf<String>()
  val stack = mutableListOf<String>()
  val store = mutableMapOf<String, MutableMap<String, Metadata>>()
  val internMap = mutableMapOf<Metadata, Metadata>()

  for (pkg in packages) {
    for (module in pkg.moduleTypes) {
      // Module type names must be unique across all packages; a duplicate throws with that name as
      // the message.
      if (usedModuleNames.contains(module.name)) {
        throw IllegalStateException(module.name)
      }
      usedModuleNames.add(module.name)
      stack.add(module.name)
      // Example: module m with struct S holding property a with child b gives "m" → {"": m}, "m/a"
      // → {"S": a}, "m/a/b" → {"S": b}.
      indexStore(stack, store, internMap, "", module)
      for (propertyStruct in module.propertyStructs) {
        indexProcessProperties(stack, store, internMap, propertyStruct.name, propertyStruct.properties)
      }
      stack.removeLast()
    }
  }
  return store
}

private fun indexIntern(internMap: MutableMap<Metadata, Metadata>, definition: Metadata): Metadata =
  internMap.getOrPut(definition) { definition }

/**
 * Text is trimmed before interning, so definitions that differ only in surrounding whitespace
 * become equal.
 */
private fun indexClean(definition: Metadata): Metadata =
  when(definition) {
    is Property -> definition.copy(text = definition.text.trim())
    is ModuleType -> definition.copy(text = definition.text.trim())
  }

private fun indexStore(
  stack: MutableList<String>,
  store: MutableMap<String, MutableMap<String, Metadata>>,
  internMap: MutableMap<Metadata, Metadata>,
  propertyStructName: String,
  property: Metadata
) {
  val definition = indexClean(property)
  val key = stack.joinToString("/")
  // The same path reached from two structs keeps both entries, but a repeat within one struct
  // overwrites the earlier entry.
  store.getOrPut(key) { mutableMapOf() }[propertyStructName] = indexIntern(internMap, definition)
}

private fun indexProcessProperties(
  stack: MutableList<String>,
  store: MutableMap<String, MutableMap<String, Metadata>>,
  internMap: MutableMap<Metadata, Metadata>,
  propertyStructName: String,
  properties: List<Property>
) {
  for (property in properties) {
    // An unnamed property is skipped along with all of its children.
    if (property.name != "") {
      stack.add(property.name)
      indexStore(stack, store, internMap, propertyStructName, property)
      indexProcessProperties(stack, store, internMap, propertyStructName, property.properties)
      stack.removeLast()
    }
  }
}
