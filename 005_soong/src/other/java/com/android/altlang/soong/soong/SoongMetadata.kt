/*
 * Loads Soong module-type metadata from a zipped JSON resource and flattens it into a two-level
 * lookup table. The outer key is a slash-joined path made of a module type name followed by nested
 * property names. The inner key is the property struct name, or an empty string for the module
 * type itself. For example, a module type foo with struct S holding property p, which nests q,
 * yields foo→{""→foo}, foo/p→{S→p} and foo/p/q→{S→q}. The table is built once, when SoongMetadata
 * is initialised.
 */
package com.android.altlang.soong.soong

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

private fun read(): List<Package> {
    val inputStream = SoongMetadata::class.java.classLoader!!.getResourceAsStream("soong-metadata.json.zip")!!
    ZipInputStream(inputStream).use { zipStream ->
        var entry: ZipEntry? = zipStream.getNextEntry()
        while (entry != null) {
            // Only this entry is parsed; if no entry matches, the loop ends and an exception is
            // thrown.
            if (entry.name == "soong-metadata.json") {
                return GsonBuilder()
                    .registerTypeAdapterFactory(NullToEmptyListAdapterFactory())
                    .create()
                    .fromJson(
                        InputStreamReader(zipStream, Charsets.UTF_8),
                        object : TypeToken<List<Package>>() {}.type,
                    )
            }
            zipStream.closeEntry()
            entry = zipStream.getNextEntry()
        }
    }
    throw IllegalStateException("Could not read soong metadata")
}

object SoongMetadata {
    private val index: Map<String, Map<String, Metadata>> = index(read())
    fun getProperty(store: String, property: String): Metadata? = index[store]?.get(property)
    fun getAllModules(): List<ModuleType> {
        // Module types are stored under their own names with an empty inner key.
        val modules = index.values.mapNotNull { it[""] }
        return modules.filterIsInstance<ModuleType>()
    }
}

fun index(packages: List<Package>): Map<String, Map<String, Metadata>> {
    val seen = mutableSetOf<String>()
    val stack = mutableListOf<String>()
    val index = mutableMapOf<String, MutableMap<String, Metadata>>()
    // Maps each cleaned metadata value to the first equal instance seen, so that repeated
    // identical entries share one object.
    val internMap = mutableMapOf<Metadata, Metadata>()
    for (pkg in packages) {
        for (moduleType in pkg.moduleTypes) {
            // Module type names must be unique across all packages, because each one becomes a
            // top-level path; a repeat aborts with the name as the message.
            if (seen.contains(moduleType.name)) {
                throw IllegalStateException(moduleType.name)
            }
            seen.add(moduleType.name)
            stack.add(moduleType.name)
            index.indexStore(stack, internMap, "", moduleType)
            for (propertyStruct in moduleType.propertyStructs) {
                index.indexProcessProperties(stack, internMap, propertyStruct.name, propertyStruct.properties)
            }
            stack.removeLast()
        }
    }
    return index
}

private fun MutableMap<Metadata, Metadata>.indexIntern(metadata: Metadata): Metadata =
    getOrPut(metadata) { metadata }

private fun Metadata.indexClean(): Metadata = when (val metadata = this) {
    is Property -> metadata.copy(
        text = metadata.text.trim(),
    )
    is ModuleType -> metadata.copy(
        text = metadata.text.trim(),
    )
}

private fun MutableMap<String, MutableMap<String, Metadata>>.indexStore(stack: List<String>,
    internMap: MutableMap<Metadata, Metadata>, propertyStructName: String, metadata: Metadata) {
    // Trimming happens before interning, so values that differ only in the surrounding whitespace
    // of text end up as one instance.
    val metadata = metadata.indexClean()
    val key = stack.joinToString("/")
    // A second value at the same path and struct name replaces the first.
    getOrPut(key) { mutableMapOf() }.put(propertyStructName, internMap.indexIntern(metadata))
}

private fun MutableMap<String, MutableMap<String, Metadata>>.indexProcessProperties(stack: MutableList<String>,
    internMap: MutableMap<Metadata, Metadata>, propertyStructName: String, properties: List<Property>) {
    for (property in properties) {
        // A property with an empty name is skipped together with all of its nested properties.
        if (property.name != "") {
            stack.add(property.name)
            indexStore(stack, internMap, propertyStructName, property)
            indexProcessProperties(stack, internMap, propertyStructName, property.properties)
            stack.removeLast()
        }
    }
}
