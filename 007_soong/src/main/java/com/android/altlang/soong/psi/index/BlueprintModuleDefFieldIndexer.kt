/*
 * Builds a project-wide index over .bp files that maps "field:value" keys to the text offsets of
 * string values that have a Soong module reference, then turns those offsets back into PSI
 * elements. The indexer stores each such string under three keys: the exact field and value, a "*"
 * field, and a "*" value. Util lookups read one key across the whole project, reopen each file,
 * find the string at each stored offset, remove duplicates and sort.
 */
package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintEntry
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.BlueprintVisitor
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.soongCanonicalModuleReference
import com.android.altlang.soong.psi.ext.unquotedText
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID

/**
 * Index for accessing module definitions anywhere in the project.
 */
class BlueprintModuleDefFieldIndexer : FileBasedIndexExtension<String, List<Int>>() {
  object Util {
    val FIELD_INDEX_ID = ID.create<String, List<Int>>("buildprint.module.field.indexer")

    fun getModuleDefByName(project: Project, name: String): List<BlueprintStringExpr> =
      getModuleDefFields(project, "name", name)

    fun getAllModuleNames(project: Project): Collection<String> =
      getModuleDefByName(project, "*").map { it.unquotedText }

    fun getModuleDefFields(
        project: Project,
        fieldName: String,
        fieldValue: String
    ): List<BlueprintStringExpr> {
      val index = FileBasedIndex.getInstance()
      val scope = GlobalSearchScope.allScope(project)

      // LinkedHashSet drops an element reached more than once.
      val result: MutableSet<BlueprintStringExpr> = LinkedHashSet()
      index.processValues(FIELD_INDEX_ID, "$fieldName:$fieldValue", null,
          FileBasedIndex.ValueProcessor { file: VirtualFile, offsets: List<Int> ->
            for (offset in offsets) {
              // Files that are no longer valid are skipped rather than failing the lookup.
              if (!file.isValid) continue
              val psiFile = PsiManager.getInstance(project).findFile(file) ?: continue
              val element = psiFile.findElementAt(offset) ?: continue
              val parentStr = PsiTreeUtil.getParentOfType(element,
                  BlueprintStringExpr::class.java, false) ?: continue
              result.add(parentStr)
            }
            true
          },
          scope)

      // References without "(" sort first, then by offset, then by reference text; the indexer
      // stores only strings whose reference is non-null.
      return result.sortedWith(
          compareBy(
              { it.soongCanonicalModuleReference()!!.contains("(") },
              { it.textOffset },
              { it.soongCanonicalModuleReference() }))
    }
  }

  override fun getName() = Util.FIELD_INDEX_ID

  override fun getInputFilter() =
    FileBasedIndex.InputFilter { file -> file.name.endsWith(".bp") }

  override fun dependsOnFileContent() = true

  override fun getIndexer() = DataIndexer<String, List<Int>, FileContent> { inputData ->
    val file: PsiElement = inputData.psiFile
    val map = mutableMapOf<String, MutableSet<Int>>()
    val visitor: BlueprintVisitor<Unit> = object : BlueprintVisitor<Unit>() {
      override fun visitStringExpr(o: BlueprintStringExpr) {
        // Strings outside any entry, or without a module reference, are not indexed.
        val entry = o.findUpNotNull { it as? BlueprintEntry } ?: return
        o.soongCanonicalModuleReference() ?: return

        val fieldValue = o.unquotedText
        val fieldName = entry.key.text
        map.computeIfAbsent("$fieldName:$fieldValue") { mutableSetOf() }.add(o.textOffset)
        // For example, "libfoo" under the key name is stored under "name:libfoo", "*:libfoo" and
        // "name:*", all at the same offset.
        map.computeIfAbsent("*:$fieldValue") { mutableSetOf() }.add(o.textOffset)
        map.computeIfAbsent("$fieldName:*") { mutableSetOf() }.add(o.textOffset)
      }
    }
    PsiTreeUtil.processElements(file) { element ->
      element.accept(visitor)
      true
    }
    // Sets become lists, so each offset appears only once per key.
    map.map { it.key to it.value.toList() }.toMap()
  }

  override fun getKeyDescriptor() = StringKeyDescriptor

  override fun getValueExternalizer() = ListIntDataExternalizer

  /**
   * Changing the version makes the platform rebuild the index when the key or value format
   * changes.
   */
  override fun getVersion() = 1
}
