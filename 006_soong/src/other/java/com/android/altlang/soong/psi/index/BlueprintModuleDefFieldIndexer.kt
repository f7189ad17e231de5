package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.ext.soongCanonicalModuleReference
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID

/**
 * FileBasedIndex indexer that indexes the field values of module definitions.
 */
class BlueprintModuleDefFieldIndexer :
  FileBasedIndexExtension<String, List<Int>>() {

  object Util {
    /**
     * ID of this indexer, must be unique.
     */
    val FIELD_INDEX_ID = ID.create<String, List<Int>>("blueprint.module.field.indexer")

    /**
     * Fast lookup of a module definition by its name.
     */
    fun getModuleDefByName(project: Project, name: String): List<BlueprintStringExpr> {
      return getModuleDefFields(project, "name", name)
    }

    /**
     * Fast lookup of a module definition based on a specific field name and value.
     *
     * Results are sorted by file, then by offset, then by text.
     */
    fun getModuleDefFields(project: Project,
                           fieldName: String,
                           fieldValue: String): List<BlueprintStringExpr> {
      val index = FileBasedIndex.getInstance()
      val scope = GlobalSearchScope.allScope(project)

      // If the same string value appears multiple times within the same module definition,
      // PsiTreeUtil.getParentOfType of the preceding strings will return the same
      // BlueprintStringExpr object. Collect the BlueprintStringExprs into a set to
      // deduplicate.
      val result: MutableSet<BlueprintStringExpr> = mutableSetOf()

      val processor = FileBasedIndex.ValueProcessor<List<Int>> { file, value ->
        value.forEach { offset ->
          if (file.isValid) {
            PsiManager.getInstance(project).findFile(file)?.let { psiFile ->
              psiFile.findElementAt(offset)?.let { element ->
                PsiTreeUtil.getParentOfType(element, BlueprintStringExpr::class.java, false)
                  ?.let { str ->
                    if (str.soongCanonicalModuleReference() == null) {
                      // Strings that are not canonical module references are dropped even when the
                      // key matches.
                      return@let
                    }
                    result.add(str)
                  }
              }
            }
          }
        }
        // Returning true keeps processing the remaining files.
        true
      }
      index.processValues(
        FIELD_INDEX_ID,
        "$fieldName:$fieldValue",
        null, // do not filter any input files
        processor,
        scope
      )

      // Index and set order are not stable, so sorting by path, offset and text keeps results
      // deterministic across calls.
      return result.sortedWith(
        compareBy<BlueprintStringExpr> { it.containingFile.virtualFile?.path }
          .thenBy { it.textOffset }
          .thenBy { it.text }
      )
    }
  }

  override fun getName(): ID<String, List<Int>> = Util.FIELD_INDEX_ID

  override fun dependsOnFileContent(): Boolean {
    return true
  }

  override fun getIndexer(): DataIndexer<String, List<Int>, FileContent> {
    return DataIndexer { inputData: FileContent ->
      val file = inputData.psiFile

      val result = mutableMapOf<String, MutableList<Int>>()
      // Records the offset of each string value under the key "fieldName:value".
      val visitor = object : PsiElementVisitor() {
        override fun visitElement(element: PsiElement) {
          if (element !is BlueprintStringExpr) return
          // The nearest named ancestor supplies the field name; strings with no named ancestor are
          // not indexed.
          val field = PsiTreeUtil.getParentOfType(element, PsiNamedElement::class.java)?.name ?: return
          val value = StringUtil.unquoteString(element.text)
          // Example: name: "libfoo" gives key "name:libfoo"; each repeat of that pair in a file
          // appends another offset.
          result.getOrPut("$field:$value") { mutableListOf() }.add(element.textOffset)
        }
      }
      PsiTreeUtil.processElements(file) { element ->
        element.accept(visitor)
        // Returning true visits every element rather than stopping early.
        true
      }
      result.map { entry ->
        entry.key to entry.value.toList()
      }.toMap()
    }
  }

  override fun getKeyDescriptor(): StringKeyDescriptor {
    return StringKeyDescriptor
  }

  /**
   * Bump this whenever the key format or stored values change, so that stale index data is
   * rebuilt.
   */
  override fun getVersion(): Int {
    return 2
  }

  override fun getInputFilter(): FileBasedIndex.InputFilter {
    return FileBasedIndex.InputFilter { file: VirtualFile ->
      file.name.endsWith(".bp")
    }
  }

  override fun getValueExternalizer(): ListIntDataExternalizer {
    return ListIntDataExternalizer
  }
}
