/*
 * A file-based index over `.bp` files that maps string keys to the text offsets of module
 * definitions. The indexer records each named module's offset under four keys: the exact
 * `type:name` key, `type:*`, `*:name` and `*:*`. `getModuleNamesByType` enumerates the stored keys
 * and pulls out the names listed for one type. Keys and offset lists are stored by the given
 * descriptor and externalizer.
 */
package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.nameValue
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID

class BlueprintModuleTypeIndex : FileBasedIndexExtension<String, List<Int>>() {

  object Util {
    val INDEX_ID: ID<String, List<Int>> = ID.create("blueprint.module.type.index")

    /**
     * For example, keys `cc_library:foo`, `cc_library:bar` and `cc_library:*` yield `["bar",
     * "foo"]`; the set removes duplicates across files and the result is sorted.
     */
    fun getModuleNamesByType(project: Project, moduleType: String): List<String> {
      val index = FileBasedIndex.getInstance()
      val names = LinkedHashSet<String>()
      val prefix = "$moduleType:"

      index.processAllKeys(
        INDEX_ID,
        { key ->
          if (key.startsWith(prefix) && key != "$prefix*") {
            names.add(key.removePrefix(prefix))
          }
          // Returning true keeps the key enumeration going.
          true
        },
        project,
      )

      return names.sorted()
    }
  }

  override fun getName(): ID<String, List<Int>> = Util.INDEX_ID

  override fun getInputFilter(): FileBasedIndex.InputFilter {
    return FileBasedIndex.InputFilter { file ->
      file.name.endsWith(".bp")
    }
  }

  override fun dependsOnFileContent(): Boolean = true

  override fun getIndexer(): DataIndexer<String, List<Int>, FileContent> {
    return DataIndexer { inputData ->
      val file = inputData.psiFile
      val map =
        mutableMapOf<String, MutableSet<Int>>()

      if (file is BlueprintFile) {
        val moduleDefs =
          PsiTreeUtil.findChildrenOfType(file, BlueprintModuleDef::class.java)
        for (moduleDef in moduleDefs) {
          val moduleType = moduleDef.moduleType.text
          // A module without a name is skipped entirely, so it appears under none of the four
          // keys, not even the wildcard ones.
          val moduleName =
            moduleDef.nameValue
              ?: continue // Skip if there's no name
          val offset = moduleDef.textOffset

          // For example, a `cc_library` named `foo` at offset 120 adds 120 under `cc_library:foo`,
          // `cc_library:*`, `*:foo` and `*:*`; the sets drop repeated offsets.
          map
            .computeIfAbsent("$moduleType:$moduleName") { mutableSetOf() }
            .add(offset)
          map
            .computeIfAbsent("$moduleType:*") { mutableSetOf() }
            .add(offset)
          map
            .computeIfAbsent("*:$moduleName") { mutableSetOf() }
            .add(offset)
          map
            .computeIfAbsent("*:*") { mutableSetOf() }
            .add(offset)
        }
      }
      // The sets become lists for storage; a file that is not a Blueprint file yields an empty
      // map.
      map.map { (k, v) -> k to v.toList() }.toMap()
    }
  }

  override fun getKeyDescriptor(): StringKeyDescriptor = StringKeyDescriptor

  override fun getValueExternalizer(): ListIntDataExternalizer =
    ListIntDataExternalizer

  /**
   * The index must be rebuilt when the key format or value encoding changes, which is signalled by
   * raising this version.
   */
  override fun getVersion(): Int = 1
}
